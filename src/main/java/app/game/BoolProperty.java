/*
 * Holds a boolean exposed through the int accessors as 1 or 0, with type code 8.
 */
package app.game;

public class BoolProperty extends Property{
    public boolean value;

	public BoolProperty(boolean _value) {
		super();
		this.value = false;
		this.value = _value;
	}

	@Override
	public int getType() {
		return 8;
	}

	@Override
	public void setValue(int v) {
		// Only 0 and 1 change the value; any other int leaves it as it was.
		if (v == 0) {
			value = false;
		} else if (v == 1) {
			value = true;
		}
	}

	@Override
	public int getValue() {
		return ((value) ? 1 : 0);
	}
}
