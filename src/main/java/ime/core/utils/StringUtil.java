/*
 * Turns a Double into an uppercase Chinese money amount, and escapes text for XML. upcaseRMB
 * splits the plain decimal string at the point and builds the integer words ones-first from digit,
 * place and group words. It then reverses them, appends 圆 and up to four fractional units (or 整),
 * and merges repeated 零, so 1005.5 becomes 壹仟零伍圆伍角.
 */
package ime.core.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 字符串工具类
 */
public class StringUtil {
    //中国货币转换为大写金额    
    /**
     * <p>
     * 中国货币转换为大写金额
     * </p>
     * 
     * @param money
     * @return
     * @throws Exception
     */
     public static String upcaseRMB(Double money) throws Exception {

        // 金额单位    
        String[] gSzSelect = new String[] { "圆", "角", "分", "厘", "毫" };
        // 整数部分单位    
        String[] gSzInt = new String[] { "", "拾", "佰", "仟" };
        // 整数部分高位单位    
        String[] gSzInt1 = new String[] { "", "万", "亿", "兆" };
        // 数字大写    
        String[] gSzCn = new String[] { "零", "壹", "贰", "叁", "肆", "伍", "陆", "柒", "捌", "玖" };
        // toPlainString avoids exponent notation, so 1.0E8 arrives as 100000000 with no point and
        // takes the else branch below.
        String sStringTmp = java.math.BigDecimal.valueOf(money).toPlainString();
        int nFloatIndex = sStringTmp.indexOf(".");
        String[] sInt = { "", "" };

        if (nFloatIndex >= 0) {
            sInt[0] = sStringTmp.substring(0, nFloatIndex);
            sInt[1] = sStringTmp.substring(nFloatIndex + 1);
        } else {
            sInt[0] = sStringTmp;
        }
        List<String> outList = new ArrayList<String>();
        // Sixteen digits fill exactly four four-digit groups, whose group words are empty, 万, 亿
        // and 兆.
        if (sInt[0].length() > 16) {
            throw new Exception("金额太大:" + money);
        } else if (sInt[0].length() > 0) {
            String i = sInt[0];
            int outIndex = 0;
            int gSzInt1Len = gSzInt1.length;
            for (int j = i.length() - 1; j >= 0; j--) {
                int tmp = Integer.valueOf(i.substring(j, j + 1));
                int loc = i.length() - j - 1;
                String memo = "";
                // Every fourth place from the ones starts a new group, and its group word is added
                // only if that group's four digits are not all zero, so 100000000 yields 壹亿 with
                // no 万.
                if (loc > 0 && loc % 4 == 0) {
                    outIndex++;
                    // 整组为零时不输出该组单位
                    memo = Long.parseLong(i.substring(Math.max(0, j - 3), j + 1)) > 0 ? gSzInt1[outIndex % gSzInt1Len] : "";
                }
                String outTmp = "";
                if (tmp != 0) {
                    outTmp += gSzCn[tmp] + gSzInt[loc % 4];
                } else if (loc > 0 && i.charAt(j + 1) != '0' && (loc % 4 != 0 || "".equals(memo))) {
                    // 低一位不为零时输出“零”；个位及各组末位的零不输出，整组为零时除外
                    outTmp += gSzCn[tmp];
                }
                outTmp += memo;
                outList.add(outTmp);
            }
        }
        // Digits were collected ones-first, so reversing restores reading order.
        Collections.reverse(outList);

        // An integer part of 0 leaves one empty entry, which becomes 零, giving 零圆整 for 0.0.
        if (outList.size() == 1 && "".equals(outList.get(0))) {
            outList.set(0, "零");
        }
        if (outList.size() > 0) {
            outList.add("圆");
        }
        if (sInt[1].replace("0", "").length() > 0) {
            String i = sInt[1];
            int Len = i.length();
            // Only four fractional digits (角, 分, 厘, 毫) are read; later digits are dropped, not
            // rounded.
            if (Len > gSzSelect.length - 1) {
                Len = gSzSelect.length - 1;
            }
            for (int j = 0; j < Len; j++) {
                int tmp = Integer.valueOf(i.substring(j, j + 1));
                outList.add(gSzCn[tmp] + gSzSelect[j + 1]);
            }
        } else {
            outList.add("整");
        }

        StringBuilder outString = new StringBuilder();

        // 连续的“零”只保留一个
        for (int i = 0; i < outList.size(); i++) {
            // Keeps an entry unless both it and the entry before it are 零.
            if (i <= 0 || !"零".equals(outList.get(i)) || !"零".equals(outList.get(i - 1))) {
                outString.append(outList.get(i));
            }
        }
        return outString.toString();
    }

    /**
     * 按 XML 标准转义文本，可直接放入属性值（&amp; &lt; &gt; &quot; &apos;）；null 视为空串
     */
    public static String escapeXml(String text) {
        if (text == null) {
            return "";
        }
        // Ampersand is replaced first so that the ampersands of the later entities are not escaped
        // again.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }
}
