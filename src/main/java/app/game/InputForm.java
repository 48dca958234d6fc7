/*
 * Shows a text-entry form over the game screen and reports the entered text back to a NetListener.
 * The three static entry points cut the starting text to maxSize, build a label that shows the
 * limit, and install a new form. The constructor records the new form in current, and
 * showTwoFieldInput relies on that to attach a second field. OK or cancel, pressed by the user or
 * triggered through fire, returns to GameScreen and clears current.
 */
package app.game;

import app.game.work.main.MyMidlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import lib.Form;

public class InputForm extends Form implements CommandListener {

   /**
    * The form most recently built and not yet dismissed; the constructor sets it, and
    * commandAction or cinitclone clears it.
    */
   public static InputForm current;
   private TextField textInput;
   private int constraints;
   private Command okCommand;
   private Command cancelCommand;
   private NetListener listener;
   /**
    * Only showTwoFieldInput fills this; when it is null, commandAction passes an empty string as
    * the second value.
    */
   private TextField secondInput;

   static {
      Static.regClass(23);
      cinitclone();
   }


   public InputForm(String title, String label, String text, int maxSize, int constraints, NetListener listener) {
      super(title);
      // constraints holds the constraints value, not the size, and is what onMessage later receives.
      this.constraints = constraints;
      this.listener = listener;
      this.okCommand = new Command(Strings.menuLabels[6], 4, 0);
      this.cancelCommand = new Command(Strings.menuLabels[1], 2, 0);
      this.textInput = new TextField(label, text, maxSize, constraints);
      this.addCommand(this.okCommand);
      this.addCommand(this.cancelCommand);
      super.append(this.textInput);
      super.setCommandListener(this);
      current = this;
   }

   public static void showTwoFieldInput(String title, int maxSize, int constraints, int firstId, int secondId, NetListener listener) {
      // The listener must also be a Screen, because both field ids are looked up on it.
      Screen screen = (Screen)listener;
      InputField first = (InputField)screen.getWidget(firstId);
      InputField second = (InputField)screen.getWidget(secondId);
      if(first != null && second != null) {
         // -1 takes the limit from the first field, and that one limit then cuts both fields.
         if(maxSize == -1) {
            maxSize = first.getMaxSize();
         }

         StringBuffer limit = Draw.appendString(null, "Không thể quá");
         Draw.appendLong(limit, maxSize);
         Draw.appendString(limit, "t\u1eeb!");
         String label = Strings.messages[371] + limit.toString();
         String text;
         // Text longer than the limit is cut so the TextField accepts it; e.g. maxSize 8 turns
         // "abcdefghij" into "abcdefgh".
         if(first.getText().length() > maxSize) {
            text = first.getText().substring(0, maxSize);
         } else {
            text = first.getText();
         }

         MyMidlet.setDisplayable(new InputForm(title, label, text, maxSize, constraints, listener));
         // current is the form the constructor on the previous line just registered, so the second
         // field joins that form.
         current.secondInput = new TextField(Strings.messages[372] + limit.toString(), second.getText().length() > maxSize ? second.getText().substring(0, maxSize) : second.getText(), maxSize, constraints);
         current.append(current.secondInput);
      }
   }

   public static void showFieldInput(String title, int maxSize, int constraints, int fieldId, NetListener listener) {
      InputField field = (InputField)((Screen)listener).getWidget(fieldId);
      if(field != null) {
         int limit = maxSize;
         if(maxSize == -1) {
            limit = field.getMaxSize();
         }

         showTextInput(title, limit, constraints, field.getText(), listener);
      }
   }

   public static void showTextInput(String title, int maxSize, int constraints, String text, NetListener listener) {
      GameScreen.resetPointer();
      StringBuffer limit = Draw.appendString(null, "Không thể quá");
      Draw.appendLong(limit, maxSize);
      Draw.appendString(limit, "t\u1eeb!");
      String label = limit.toString();
      if(text.length() > maxSize) {
         text = text.substring(0, maxSize);
      }

      MyMidlet.setDisplayable(new InputForm(title, label, text, maxSize, constraints, listener));
   }

   public static void cinitclone() {
      current = null;
   }

   /**
    * Goes through commandAction so both choices share its cleanup; GameScreen is passed as the
    * displayable.
    */
   public void fire(boolean confirm) {
      Command command;
      if(confirm) {
         command = this.okCommand;
      } else {
         command = this.cancelCommand;
      }

      this.commandAction(command, GameScreen.getInstance());
   }

   @Override
   public void commandAction(Command command, Displayable displayable) {
      if(this.okCommand == command) {
         // The game screen is shown again before the listener runs, so a screen the listener sets
         // afterwards is not replaced by it.
         MyMidlet.setDisplayable(GameScreen.getInstance());
         this.listener.onMessage(this.textInput.getString(), this.secondInput == null?"":this.secondInput.getString(), this.constraints);
      } else if(this.cancelCommand == command) {
         MyMidlet.setDisplayable(GameScreen.getInstance());
      }

      // Cleared for every command that reaches here, not only OK and cancel.
      current = null;
   }
}
