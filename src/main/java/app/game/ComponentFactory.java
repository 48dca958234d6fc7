/*
 * Returns the Resources that Subscriber.zoneForDefault gives for a code.
 */
package app.game;

public class ComponentFactory
{
  public static Resources getComponent(int code)
  {
    return Subscriber.zoneForDefault(code);
  }
}
