/*
 * Holds one numbered entry's fields and supplies static helpers that classify int codes by numeric
 * range and map category flags to and from display labels. inRange is the core: each kind selects
 * an inclusive band of numbers, and checkRange, matchesFlag and classifyCode are built on it.
 * zoneFor derives an image id from a number and hands it to openZone, which either builds a
 * Resources for that id or removes its cached image. lookupZone, zoneForDefault, findZone and
 * getGradeZone all lead to zoneFor with loading turned on.
 */
package app.game;

public class Subscriber {
	public int rawNumber;
	public String label = "";
	public byte status;
	public int kind;
	public int cost;
	public String title;
	/**
	 * grade and tier start at 1 and label at the empty string; the constructor sets only
	 * rawNumber, kind and label.
	 */
	public short grade = 1;
	public int duration;
	public int health;
	public short attack;
	public short tier = 1;
	public short speed;
	public short power;
	public byte flags;
	public int energy;
	public short zone;
	/**
	 * modifiers is read as a bit set; isModified tests bit 128.
	 */
	public Property[] attributes;
	public short modifiers;

	public int getKind() {
		return this.kind;
	}

	// kiem tra ma so co thuoc nhom flag hay khong
	public static boolean matchesFlag(int flag, int number, int kind) {
		boolean matches = true;
		switch (flag) {
			case 1:
				break;
			case 2:
				if (inRange(kind, number)) {
					matches = false;
				} else {
					matches = inRange(110, number);
				}
				break;
			case 4:
				matches = inRange(203, number);
				break;
			case 8:
				if (!inRange(110, number) && !inRange(203, number)) {
					matches = true;
				} else {
					matches = false;
				}
				break;
			case 16:
				matches = inRange(205, number);
				break;
			default:
				matches = false;
		}
		return matches;
	}

	public static Resources zoneFor(int n, boolean load) {
		// Example: n = 250 gives 250 / 100 = 2, so id = 4000000 + 20000 + 1616 = 4021616; openZone
		// then uses 250 % 100 = 50 as the variant.
		return openZone(4000000 + n / 100 * 10000 + 1616, n, load);
	}

	/**
	 * Returns -1 for null, for the empty string or for any label that matches nothing. Otherwise
	 * it returns the flag whose label nameOfFlag gives, tested in the order written; the first
	 * match wins.
	 */
	public static int flagFromLabel(String string) {
		int flag = -1;
		if (string != null) {
			if (string.equals("")) {
				flag = -1;
			} else if (string.equals(Strings.messages[175])) {
				flag = 1;
			} else if (string.equals(Strings.messages[169])) {
				flag = 2;
			} else if (string.equals(Strings.menuLabels[80])) {
				flag = 4;
			} else if (string.equals(Strings.menuLabels[33])) {
				flag = 8;
			} else if (string.equals(Strings.menuLabels[48])) {
				flag = 16;
			} else if (string.equals("Thú nuôi/Cưỡi")) {
				flag = 1024;
			} else if (string.equals(Strings.menuLabels[148])) {
				flag = 256;
			} else if (string.equals(Strings.menuLabels[69])) {
				flag = 2048;
			} else if (string.equals(Strings.menuLabels[111])) {
				flag = 16384;
			} else if (string.equals(Strings.menuLabels[101])) {
				flag = 65536;
			} else if (string.equals(Strings.menuLabels[117])) {
				flag = 131072;
			} else if (string.equals(Strings.secondaryLabels[20])) {
				flag = 262144;
			} else if (string.equals(Strings.menuLabels[120])) {
				flag = 2097152;
			} else if (string.equals("Xây dựng")) {
				flag = 524288;
			} else if (string.equals("Móng")) {
				flag = 1048576;
			} else if (string.equals(Strings.menuLabels[120])) {
				flag = 2097152;
			} else if (string.equals("Đặc biệt")) {
				flag = 4194304;
			}
		}
		return flag;
	}

	/**
	 * Reverse of flagFromLabel. An unknown flag gives the empty string, so a round trip through
	 * flagFromLabel yields -1.
	 */
	public static String nameOfFlag(int n) {
		String name = "";
		switch (n) {
			case 1:
				name = Strings.messages[175];
				break;
			case 2:
				name = Strings.messages[169];
				break;
			case 4:
				name = Strings.menuLabels[80];
				break;
			case 8:
				name = Strings.menuLabels[33];
				break;
			case 16:
				name = Strings.menuLabels[48];
				break;
			case 256:
				name = Strings.menuLabels[148];
				break;
			case 1024:
				name = "Thú nuôi/Cưỡi";
				break;
			case 2048:
				name = Strings.menuLabels[69];
				break;
			case 8192:
				name = "Yêu thú";
				break;
			case 16384:
				name = Strings.menuLabels[111];
				break;
			case 65536:
				name = Strings.menuLabels[101];
				break;
			case 131072:
				name = Strings.menuLabels[117];
				break;
			case 262144:
				name = Strings.secondaryLabels[20];
				break;
			case 524288:
				name = "Xây dựng";
				break;
			case 1048576:
				name = "Móng";
				break;
			case 2097152:
				name = Strings.menuLabels[120];
				break;
			case 4194304:
				name = "Đặc biệt";
				break;
		}

		return name;
	}

	public boolean isModified() {
		return (this.modifiers & 128) != 0;
	}

	/**
	 * The kinds in the first group use inRange with the same kind. Kind 9 uses band 170
	 * (1700000000 to 1799999999). Kind 13 covers 1600000000 through 1799999999, which is bands 160
	 * and 170 together. Any other kind gives false.
	 */
	public static boolean checkRange(int kind, int code) {
		boolean ok = true;
		switch (kind) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 10:
			case 11:
			case 12:
			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
			case 25:
			case 26:
			case 34:
			case 36:
			case 38:
				ok = inRange(kind, code);
				break;
			case 9:
				ok = inRange(170, code);
				break;
			case 13:
				if (code >= 1600000000 && code <= 1799999999) {
					ok = true;
				} else {
					ok = false;
				}
				break;
			default:
				ok = false;
		}
		return ok;
	}

	/**
	 * Reads a signed int as its unsigned 32-bit value: 94967296 + 4200000000 = 4294967296, which
	 * is 2^32. So -1 becomes 4294967295, and a non-negative input is returned unchanged.
	 */
	public static long toUnsigned(int i) {
		long j = i;
		if (i < 0) {
			j += 94967296L + 4200000000L;
		}
		return j;
	}

	/**
	 * Each kind picks an inclusive band, and a kind with no case gives false. The bounds are
	 * longs, so the comparison cannot overflow. The negative bounds are the signed form of codes
	 * above the int range; for example, -1994967296 + 2^32 = 2300000000.
	 */
	public static boolean inRange(int kind, int number) {
		boolean in = true;
		switch (kind) {
			case 1:
				if (!inRangeImpl(number, 100000L, 99999999L)) {
					in = false;
				}
				break;
			case 2:
				if (!inRangeImpl(number, 100000000L, 199999999L)) {
					in = false;
				}
				break;
			case 3:
				if (!inRangeImpl(number, 200000000L, 299999999L)) {
					in = false;
				}
				break;
			case 4:
				if (!inRangeImpl(number, 400000000L, 499999999L)) {
					in = false;
				}
				break;
			case 5:
				if (!inRangeImpl(number, 500000000L, 599999999L)) {
					in = false;
				}
				break;
			case 6:
				if (!inRangeImpl(number, 800000000L, 899999999L)) {
					in = false;
				}
				break;
			case 7:
				if (!inRangeImpl(number, 1000000000L, 1099999999L)) {
					in = false;
				}
				break;
			case 10:
				if (!inRangeImpl(number, 600000000L, 699999999L)) {
					in = false;
				}
				break;

			case 11:
				if (!inRangeImpl(number, 900000000L, 999999999L)) {
					in = false;
				}
				break;
			case 12:
				if (!inRangeImpl(number, 1500000000L, 1599999999L)) {
					in = false;
				}
				break;
			case 20:
				if (!inRangeImpl(number, 1110000000L, 1119999999L)) {
					in = false;
				}
				break;

			case 22:
				if (!inRangeImpl(number, 1130000000L, 1139999999L)) {
					in = false;
				}
				break;
			case 24:
				if (!inRangeImpl(number, 1150000000L, 1159999999L)) {
					in = false;
				}
				break;
			case 34:
				if (!inRangeImpl(number, 1310000000L, 1319999999L)) {
					in = false;
				}
				break;
			case 36:
				if (!inRangeImpl(number, 1330000000L, 1339999999L)) {
					in = false;
				}
				break;
			case 38:
				if (!inRangeImpl(number, 1350000000L, 1359999999L)) {
					in = false;
				}
				break;
			case 110:
				if (!inRangeImpl(number, 32768L, 1999999999L)) {
					in = false;
				}
				break;

			case 160:
				if (!inRangeImpl(number, 1600000000L, 1699999999L)) {
					in = false;
				}
				break;
			case 170:
				if (!inRangeImpl(number, 1700000000L, 1799999999L)) {
					in = false;
				}
				break;
			case 180:
				if (!inRangeImpl(number, 1110000000L, 1199999999L)) {
					in = false;
				}
				break;

			case 200:
				if (!inRangeImpl(number, 2000000000L, 2099999999L)) {
					in = false;
				}
				break;
			case 202:
				if (!inRangeImpl(number, 2000000000L, 2009999999L)) {
					in = false;
				}
				break;
			case 203:
				// Band 203 is the only one compared in unsigned space, because it crosses the int
				// sign boundary. Its upper bound is toUnsigned(-2094967297) = 4294967296 -
				// 2094967297 = 2199999999. So int codes from 2100000000 up to 2147483647 match,
				// and so do the negative codes up to -2094967297.
				if (!inRangeImpl(toUnsigned(number), 2100000000L, toUnsigned(-2094967297))) {
					in = false;
				}
				break;
			case 204:
				if (!inRangeImpl(number, -1994967296L, -1894967297L)) {
					in = false;
				}
				break;
			case 205:
				if (!inRangeImpl(number, -1894967296L, -1794967297L)) {
					in = false;
				}
				break;
			case 207:
				if (!inRangeImpl(number, -1979967296L, -1974967297L)) {
					in = false;
				}
				break;
			case 208:
				if (!inRangeImpl(number, -1974967296L, -1964967297L)) {
					in = false;
				}
				break;
			case 209:
				if (!inRangeImpl(number, -1952857296L, -1952767297L)) {
					in = false;
				}
				break;
			case 210:
				if (!inRangeImpl(number, -1952757296L, -1952667297L)) {
					in = false;
				}
				break;
			case 211:
				if (!inRangeImpl(number, -1942157296L, -1942097297L)) {
					in = false;
				}
				break;
			case 212:
				if (!inRangeImpl(number, -1951757296L, -1951747297L)) {
					in = false;
				}
				break;
			case 213:
				if (!inRangeImpl(number, -1951857296L, -1951847297L)) {
					in = false;
				}
				break;
			case 214:
				if (!inRangeImpl(number, -1951847296L, -1951837297L)) {
					in = false;
				}
				break;
			case 215:
				if (!inRangeImpl(number, -1951747296L, -1951737297L)) {
					in = false;
				}
				break;
			case 216:
				if (!inRangeImpl(number, -1939967296L, -1939467297L)) {
					in = false;
				}
				break;
			case 217:
				if (!inRangeImpl(number, -1294967296L, -294967297L)) {
					in = false;
				}
				break;
			case 218:
				if (!inRangeImpl(number, -1939467296L, -1938967297L)) {
					in = false;
				}
				break;
			case 219:
				if (!inRangeImpl(number, 2020000000L, 2029999999L)) {
					in = false;
				}
				break;
			case 780:
				if (!inRangeImpl(number, 1310000000L, 1399999999L)) {
					in = false;
				}
				break;
			default:
				in = false;
		}
		return in;
	}

	/**
	 * Both ends are inclusive. Taking a long lets callers pass the unsigned values from
	 * toUnsigned, which can be above Integer.MAX_VALUE.
	 */
	public static boolean inRangeImpl(long n, long from, long to) {
		boolean inr;

		if (n < from || n > to) {
			inr = false;
		} else {
			inr = true;
		}
		return inr;
	}

	public static Resources lookupZone(int n) {
		return zoneForDefault(n);
	}

	public static Resources zoneForDefault(int n) {
		return zoneFor(n, true);
	}

	/**
	 * Uses the zone field as the number, so zone 250 gives the image id traced in zoneFor.
	 */
	public Resources getGradeZone() {
		return zoneForDefault(this.zone);
	}

	public Subscriber(final int number, final int kind, final String label) {
		this.rawNumber = number;
		this.kind = kind;
		this.label = label;
	}

	/**
	 * Band 110 is tested first and needs a positive code from 32768. A code that matches neither
	 * band 110 nor band 203 gets 8.
	 */
	public static int classifyCode(int number) {
		int code = 8;
		if (inRange(110, number)) {
			code = 2;
		} else if (inRange(203, number)) {
			code = 4;
		}
		return code;
	}

	/**
	 * code % 100 is passed to the Resources constructor as its variant. When loading, if
	 * resolveImage finds nothing for id, a Resources for 5610000 is built instead. When load is
	 * false the cached image for id is removed and null is returned.
	 */
	public static Resources openZone(int id, int code, boolean load) {
		Resources resource = null;
		int variant = code % 100;
		if (load) {
			resource = new Resources(id, variant);
			if (Resources.resolveImage(id, null) == null) {
				resource = new Resources(5610000);
			}
			if (resource.getWidth() < variant * (id % 100)) {
			}
		} else {
			Resources.removeImage(id);
		}
		return resource;
	}

	/**
	 * The flag argument plays no part; this acts the same as zoneForDefault.
	 */
	public static Resources findZone(int zone, boolean flag) {
		return zoneForDefault(zone);
	}
}
