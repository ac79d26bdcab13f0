package ime.core.utils;

import java.math.BigDecimal;

/**
 * 数值转向工具类  
 */
public class NumberUtil {
	/**
	 * String转向Long
	 * @param s
	 * @return
	 */
	public static long toLong(String s) {
		// Parsing goes through Double, so decimal and exponent strings work: "12.9" gives 12,
		// "-3.7" gives -3 and "1e3" gives 1000. Null or unparsable input gives 0, and values past
		// the long range clamp to Long.MAX_VALUE or Long.MIN_VALUE.
		try {
			return Double.valueOf(s).longValue();
		} catch (Exception e) {
			return 0;
		}
	}
	/**
	 * String转向int
	 * @param s
	 * @return
	 */
	public static int toInt(String s) {
		// Same rules as toLong: truncates toward zero and clamps to the int range. Null or bad
		// input gives 0.
		try {
			return Double.valueOf(s).intValue();
		} catch (Exception e) {
			return 0;
		}
	}
	
		/**
		 * Object转向double
		 * @param o
		 * @return
		 */
		public static double toDouble(Object o) {
			// Unlike the other converters, a failure (null o included) yields NaN, not 0. Test the
			// result with Double.isNaN, since NaN never equals itself.
			try {
				return Double.valueOf(o.toString());
			} catch (Exception e) {
				return Double.NaN;
			}
		}
		
	/**
	 * String转向字节
	 * @param s
	 * @return
	 */
	public static byte toByte(String s) {
		// Narrowing wraps instead of clamping, so "300" gives 44 and "12.7" gives 12. Null or bad
		// input gives 0.
		try {
			return Double.valueOf(s).byteValue();
		} catch (Exception e) {
			return 0;
		}
	}
	
	
	/**
	 * String转向短整数型
	 * @param s
	 * @return
	 */
	public static short toShort(String s) {
		// Wraps like toByte, so "70000" gives 4464. Null or bad input gives 0.
		try {
			return Double.valueOf(s).shortValue();
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * String转向浮点数型
	 * @param s
	 * @return
	 */
	public static float toFloat(String s) {
		// Null or unparsable input gives 0. The parsed value is rounded to float precision.
		try {
			return Double.valueOf(s).floatValue();
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * 判断某字符串是否为数字型
	 * 
	 * @param str 字符串
	 * @return
	 */
	public static boolean isNumber(Object str) {
		//null肯定不是数字
		if (str == null) {
			return false;
		}
		//基本型包装类肯定是数字
		if (str instanceof Long || str instanceof Double || str instanceof Float
				|| str instanceof Number || str instanceof Integer
				|| str instanceof Short || str instanceof Byte) {
			// Any Number subclass, BigDecimal included, counts as numeric without its value being
			// looked at, so a NaN Double also returns true.
			return true;
		}
		try {
			String temp = str.toString();
			if ("".equals(temp) || "null".equals(temp) || temp.trim().length() == 0)
				return false;
			// This filter rejects forms Double.valueOf would accept, such as "1e5", "NaN",
			// "Infinity", hex or surrounding spaces. Only digits, signs and points get through.
			for (char c : temp.toCharArray()) {
				if (c < '0' || c > '9') {
					if (c != '-' && c != '+' && c != '.') 
					{
						return false;
					}
				}
			}
			// Double.valueOf then rejects misplaced signs and points, such as "1.2.3", "+-1" or
			// ".".
			Double.valueOf(temp);
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * 转向数字
	 * @param o
	 * @return
	 */
	public static Double toNumber(Object o) throws Exception {
		if (o == null) {
			return 0D;
		}
		return Double.valueOf(o.toString());
	}
	
	/**
	 * 把一个浮点小数变成指定小数点的小数值
	 * @param val
	 * @param scale
	 * @return
	 */
	public static double toFixed(double val,int scale) {
		// Double.toString keeps the short decimal form (2.345, not its binary expansion), so
		// HALF_UP works on the digits shown. toFixed(2.345, 2) gives 2.35 and toFixed(-2.345, 2)
		// gives -2.35.
		BigDecimal b = new BigDecimal(Double.toString(val));
		BigDecimal one = new BigDecimal("1");
		// Dividing by one only rescales. A negative scale rounds to tens, hundreds and so on.
		return b.divide(one, scale, BigDecimal.ROUND_HALF_UP).doubleValue();
	}
    /**
     * Works on the plain decimal digits of the value. toEnglish(12.5, true) gives "Twelve and Five Cents
     * Only", and toEnglish(12.5, false) gives "Twelve point Five" plus a trailing space.
     */
    public static String toEnglish(double aNumber,boolean cents) {
        return changeToWords(BigDecimal.valueOf(aNumber).toPlainString(),cents);
    }
    private static String changeToWords(String numb, boolean Tocents) {
        String val = "", wholeNo = numb, points = "", andStr = "", pointStr = "";
        String endStr = (Tocents) ? ("Only") : ("");
        try {
            int decimalPlace = numb.indexOf(".");
            if (decimalPlace > 0) {
                wholeNo = numb.substring(0, decimalPlace);
                points = numb.substring(decimalPlace + 1);
                // A fraction of all zeros, such as the ".0" that Double.toString adds to whole
                // numbers, adds no "and" or "point" clause.
                if (new BigDecimal(points).signum() > 0) {
                    andStr = (Tocents) ? ("and") : ("point");// just to separate whole numbers from points/cents
                	endStr =(Tocents) ? ("Cents " + endStr) : ("");
                    pointStr = translateCents(points);
                }
            }
            val = String.format("%s %s%s %s", translateWholeNumber(wholeNo).trim(), andStr, pointStr, endStr);
        } catch (Exception e) { ; }
        // Any exception leaves val empty, so callers get "" instead of an error.
        return val;
    }

    private static String translateWholeNumber(String number) {
        String word = "";
        try {
            boolean beginsZero = false;//tests for 0XX            
            boolean isDone = false;//test if already translated
            // Zero or a negative whole part leaves word empty. More than ten digits also yields
            // "".
            double dblAmt = (Double.valueOf(number));
            if (dblAmt > 0) {//test for zero or digit zero in a nuemric
            	beginsZero = number.startsWith("0");  
            	int numDigits = number.length();
            	int pos = 0;                    
                String place="";
                switch (numDigits) {
	            	case 1:                  
	                     word = ones(number);
	                     isDone = true;
	                     break;
	                case 2: 
	                	word = tens(number);
	                	isDone = true;
	                	break;
	                case 3:
	                	// pos is the length of the leading part before the place word. Three
	                	// digits split 1+2, four to six split 1–3 + 3, seven to nine split 1–3 +
	                	// 6, and ten split 1+9. For example, "1234" gives "One Thousand Two
	                	// Hundred Thirty Four".
	                	pos = (numDigits % 3) + 1;
	                    place = " Hundred ";
	                    break;
	                case 4: 
	                case 5: 
	                case 6:
	                	pos = (numDigits % 4) + 1;
	                    place = " Thousand ";
	                    break;
	                case 7: 
	                case 8: 
	                case 9:
	                    pos = (numDigits % 7) + 1;
	                    place = " Million ";
	                    break;
	                case 10:
	                    pos = (numDigits % 10) + 1;
	                    place = " Billion ";
	                    break;
	                //add extra case options for anything above Billion...
	                default:
	                    	isDone = true;
	                        break;
                }
                if (!isDone) {//if transalation is not done, continue...(Recursion comes in now!!)
                    // Each side is translated recursively. An all-zero right side, such as the
                    // "000" of "1000", translates to "", so only "One Thousand" remains; an all-zero
                    // left side, such as the "00" of "005", leaves out the place word too.
                    String left = translateWholeNumber(number.substring(0, pos));
                    word = (left.isEmpty() ? "" : left + place) + translateWholeNumber(number.substring(pos));
                    //check for leading zeros
                    if (beginsZero && !word.startsWith("and ")) word = " and " + word.trim();
                }     
                //ignore digit grouping names
                if (word.trim().equals(place.trim())) word = "";
            }                
        } catch (Exception ex) { ; }
        return word.trim();
    }

    /**
     * Takes two-digit strings. Exact tens and 10–19 are named directly; others become a tens word
     * plus a ones word, so "34" becomes "Thirty Four". 0 returns "".
     */
    private static String tens(String digit) {
        int digt = Integer.valueOf(digit);
        String name = "";
        switch (digt) 
        {
            case 10: 
            	name = "Ten"; 
                break;
            case 11: 
            	name = "Eleven";
                break;
            case 12: 
            	name = "Twelve";
                break;
            case 13: 
            	name = "Thirteen";
                break;
            case 14: 
            	name = "Fourteen";
                break;
            case 15: 
            	name = "Fifteen";
                break;
            case 16: 
            	name = "Sixteen";
                break;
            case 17: 
            	name = "Seventeen";
                break;
            case 18: 
            	name = "Eighteen";
                break;
            case 19: 
            	name = "Nineteen";
                break;
            case 20: 
            	name = "Twenty";
                break;
            case 30: 
            	name = "Thirty";
                break;
            case 40: 
            	name = "Forty";
                break;
            case 50: 
            	name = "Fifty";
                break;
            case 60: 
            	name = "Sixty";
                break;
            case 70: 
            	name = "Seventy";
                break;
            case 80: 
            	name = "Eighty";
                break;
            case 90:
            	name = "Ninety";
                break;
            default:
                if (digt > 0) {
                    name = tens(digit.substring(0, 1) + "0") + " " + ones(digit.substring(1));
                }
                break;
        }
    return name;
    }

    /**
     * Only 1–9 have names. 0 or any other value returns "", which is why translateCents spells
     * zero itself.
     */
    private static String ones(String digit) {
        int digt =Integer.valueOf(digit);
        String name = "";
        switch(digt) 
        {
            case 1: 
                name = "One";
                break;
            case 2: 
            	name = "Two";
                break;
            case 3: 
            	name = "Three";
                break;
            case 4: 
            	name = "Four";
                break;
            case 5: 
            	name = "Five";
                break;
            case 6: 
            	name = "Six";
                break;
            case 7: 
            	name = "Seven";
                break;
            case 8: 
            	name = "Eight";
                break;
            case 9: 
            	name = "Nine";
                break;
         }
         return name;
    }

    /**
     * Each fractional digit is read on its own with a leading space, not as an amount. "05" gives
     * " Zero Five" and "5" gives " Five", never "Fifty".
     */
    private static String translateCents(String cents) {
        String cts = "", digit = "", engOne = "";
        for (int i = 0; i < cents.length(); i++) {
            digit = String.valueOf(cents.charAt(i));
            if (digit.equals("0")) {
                engOne = "Zero";
            } else {
            	engOne = ones(digit);
            }
            cts += " " + engOne;
        }
        return cts;
    }
	
}
