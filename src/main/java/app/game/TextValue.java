/*
 * Item storing a mutable string, reported as type 6 with value 0. setText replaces the contents in
 * place, while setValue builds a new empty StringBuffer with capacity v, dropping the old text.
 */
package app.game;

public class TextValue
  extends Item
{
  private StringBuffer buffer;
  
  public TextValue(String value)
  {
    this.buffer = new StringBuffer(value);
  }
  
  @Override
  public String toString()
  {
    return this.buffer.toString();
  }
  
  public void setText(String t)
  {
    if (this.buffer != null)
    {
      this.buffer.delete(0, this.buffer.length());
      this.buffer.append(t);
    }
  }
  
  @Override
  public void setValue(int v)
  {
    this.buffer = new StringBuffer(v);
  }
  
  @Override
  public int getValue()
  {
    return 0;
  }
  
  @Override
  public int getType()
  {
    return 6;
  }
  
  public String getText()
  {
    String t = null;
    if (this.buffer != null) {
      t = this.buffer.toString();
    }
    return t;
  }
}
