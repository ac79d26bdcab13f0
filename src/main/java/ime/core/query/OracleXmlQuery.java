/*
 * Oracle query variant that adds BITAND and BITOR to the expression functions and passes every
 * other function name on to XmlQuery.
 */
package ime.core.query;

import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

import org.dom4j.Element;

public class OracleXmlQuery extends XmlQuery {

	public OracleXmlQuery(EntityManager handler, Element root, List<Map<String, String>> listParam, Map<String, String> props) throws Exception {
		super(handler, root, listParam, props);
	}

	@Override
	public String getFunctionString(String functionName, List<String> listParams) throws Exception {
		//扩展函数BITAND
		if (functionName.equals("BITAND")) {
			return bitandFunctionString(listParams);
		}
		//扩展函数BITOR
		if (functionName.equals("BITOR")) {
			return bitorFunctionString(listParams);
		}
		return super.getFunctionString(functionName, listParams);
	}
	
	//BITAND函数
	private String bitandFunctionString(List<String> listParams) throws Exception {
		//参数个数
		if (listParams.size()!=2) throw new Exception("参数个数不正确，BITAND只允许2个参数，当前有" + listParams.size() + "个参数。");
		
		// Exactly two arguments are required; they go straight into Oracle's BITAND.
		StringBuilder text = new StringBuilder();
		text.append("BITAND(").append(listParams.get(0)).append(",").append(listParams.get(1)).append(")");
		return text.toString();
	}
	
	//BITOR函数
	private String bitorFunctionString(List<String> listParams) throws Exception {
		//参数个数
		if (listParams.size()!=2) throw new Exception("参数个数不正确，BITOR只允许2个参数，当前有" + listParams.size() + "个参数。");
		
		StringBuilder text = new StringBuilder();
		// BITOR is built as a + b - BITAND(a, b). Example: 6 and 3 give 6 + 3 - 2 = 7, which
		// equals 6 OR 3. Each argument's text appears twice in the result.
		text.append("(").append(listParams.get(0)).append("+").append(listParams.get(1)).append("-")
				.append("BITAND(").append(listParams.get(0)).append(",").append(listParams.get(1)).append(")")
				.append(")");
		return text.toString();
	}

}
