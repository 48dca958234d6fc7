/*
 * Holds a long number as a type 4 Item; toString prints the full value, but the int getter and
 * setter see only an int.
 */
package app.game;

public class NumberItem extends Item {

   public long value = 0L;


   public NumberItem(long value) {
      this.value = value;
   }

   @Override
   public int getType() {
      return 4;
   }

   @Override
   public void setValue(int value) {
      this.value = value;
   }

   @Override
   public int getValue() {
      // Only the low 32 bits survive, so 4294967301 reads back as 5.
      return (int)this.value;
   }

   @Override
   public String toString() {
      return String.valueOf(this.value);
   }
}
