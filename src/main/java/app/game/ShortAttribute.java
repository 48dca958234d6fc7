/*
 * Item holding its value as a short; setValue keeps only the low 16 bits, so 70000 reads back as
 * 4464.
 */
package app.game;

public class ShortAttribute extends Item {
	public short value = 0;

	public ShortAttribute(short i) {
		this.value = i;
	}

	@Override
	public int getType() {
		return 3;
	}

	@Override
	public void setValue(int i) {
		this.value = (short) i;
	}

	@Override
	public int getValue() {
		return this.value;
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
