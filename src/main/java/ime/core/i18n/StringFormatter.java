/*
 * Replaces {n} placeholders in a text with positional arguments.
 */
package ime.core.i18n;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * 字符串格式化处理
 *
 */
public class StringFormatter {

    private static Logger logger = Logger.getLogger(StringFormatter.class);
    /**
     * Matches a run of digits inside braces and captures the digits as the argument index.
     */
    private static Pattern expPattern = Pattern.compile("\\{(\\d+)\\}");

    public static String format(String formatExpression,Object ... params) throws Exception{
        return formatString(formatExpression, params);

    }

    public static String formatString(String formatExpression,Object[] params) throws Exception {

        try{
            if(formatExpression==null)
                return "";
            StringBuffer sb = new StringBuffer();

            Matcher matcher = expPattern.matcher(formatExpression);
            while(matcher.find()){

                //获取表达式
                int idxParam = Integer.valueOf(matcher.group(1));
                // An out-of-range index skips the replacement, so the placeholder stays in the
                // output: "{0} of {2}" with [a, b] gives "a of {2}". A null argument becomes empty
                // text.
                if(idxParam>=0 && idxParam<params.length){
                    Object param = params[idxParam];
                    if(param==null)
                        matcher.appendReplacement(sb, "");
                    else
                        //参数值按原文替换，不解析$和\
                        matcher.appendReplacement(sb, Matcher.quoteReplacement(param.toString()));
                }
            }
            matcher.appendTail(sb);
            return sb.toString();
        }
        catch(Exception ex){
            logger.error(ex.getMessage(),ex);
            // Any failure, such as an index too large for an int or a null params array, is logged
            // and the unformatted text is returned.
            return formatExpression;
        }
    }
}
