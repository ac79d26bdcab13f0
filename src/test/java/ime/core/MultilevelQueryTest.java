/*
 * Tests multilevel roll-up queries on the classified entity Customer. query() builds the XML with
 * sum(balance) and count(*) as other fields plus name, and puts the given where condition into it
 * unchanged. rollUp() runs it with the node and head-type parameters, checks the head row and
 * turns each result row into name → "total/count". The test inserts a small tree straight into
 * DYNA_Customer and compares roll-ups at the root and under A, then covers queries without other
 * fields, without a where condition, without domain scope, and on a plain entity.
 */
package ime.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import ime.AppFixture;
import ime.TestBase;
import ime.core.services.QueryService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpSession;

import org.junit.Test;

/**
 * J25：三层分类实体 Customer（AppFixture 发布）上的多层汇总：groupBy 中的
 * &lt;customer all="ml_entity:c,${node}"/&gt;（MultilevelGroupSQL）按节点的下一级祖先分组，
 * where 中的 svrval ml_children:${node} 只取该节点的子树。编码每级 20 位，一级节点 A = 1&lt;&lt;40。
 */
public class MultilevelQueryTest extends TestBase {

	/**
	 * L is one step of the first level and M one step of the second, so A = L, A1 = L + M, A2 = L
	 * + 2 * M, and A1a = L + M + 1 is one step of the third level under A1.
	 */
	static final long L = 1L << 40, M = 1L << 20;

	static String query(String entity, String where) {
		return "<xmlQuery version=\"2.0\"><select><other><field uid=\"o1\" name=\"sum(c.balance)\" alias=\"total\"/>"
				+ "<field uid=\"o2\" name=\"count(*)\" alias=\"cnt\"/></other>"
				+ "<Entity name=\"" + entity + "\" alias=\"c\" uid=\"demo." + entity + "\"><field uid=\"name\" name=\"name\" type=\"string\"/>"
				+ "</Entity></select><where>" + where + "</where><other><groupBy><customer all=\"ml_entity:c,${node}\"/></groupBy>"
				+ "<orderBy/></other></xmlQuery>";
	}

	/** 名称 -> "合计/行数"，并检查第一行的结果头。 */
	static Map<String, String> rollUp(HttpSession s, String where, String node, String headType, String head) throws Exception {
		Map<String, String> p = new HashMap<String, String>();
		p.put("${node}", node);
		p.put("$head_type$", headType);
		request(s);
		// Each data row is [total, count, name], which is why a[2] is read as the key and a[0],
		// a[1] as the numbers.
		List rows = QueryService.executeXmlQuery(query("Customer", where), null, p, 0, 0);
		assertEquals(head, rows.get(0));
		// A TreeMap sorts by name, so toString() gives a fixed order for the string comparisons.
		Map<String, String> r = new TreeMap<String, String>();
		for (Object row : rows.subList(1, rows.size())) {
			Object[] a = (Object[]) row;
			r.put((String) a[2], ((Number) a[0]).longValue() + "/" + ((Number) a[1]).longValue());
		}
		return r;
	}

	@Test
	public void rollUpGroupsSubtreeByNextLevelAncestor() throws Exception {
		HttpSession s = loginAsAdministrator();
		AppFixture.create(s);
		// Columns are id, ml_parent, code, level, name, balance: A (0) has children A1 (10) and A2
		// (20), A1 has child A1a (5), and B (7) is a second root.
		Object[][] rows = { { 1, 0, L, 1, "A", 0 }, { 2, 1, L + M, 2, "A1", 10 }, { 3, 1, L + 2 * M, 2, "A2", 20 },
				{ 4, 2, L + M + 1, 3, "A1a", 5 }, { 5, 0, 2 * L, 1, "B", 7 } };
		for (Object[] r : rows) {
			sqlUpdate("insert into DYNA_Customer (id, domainId, ml_parent, _ml_code_, _ml_level_, name, balance)"
					+ " values (?, 1, ?, ?, ?, ?, ?)", r);
		}
		// 另一域的行不参与（域过滤）
		sqlUpdate("insert into DYNA_Customer (id, domainId, ml_parent, _ml_code_, _ml_level_, name, balance)"
				+ " values (6, 99, 5, ?, 2, 'B1', 100)", 2 * L + M);

		String children = "<exp type=\"5\" leftEntity=\"Customer\" leftField=\"id\" right=\"ml_children:${node}\" rightType=\"svrval\"/>";
		Map<String, String> top = rollUp(s, children, "0", "json", "[\"other.total\",\"other.cnt\",\"Customer.name\"]");
		// At node 0 each row is grouped under its top-level ancestor: A = 0 + 10 + 20 + 5 = 35
		// over 4 rows, B = 7 over 1 row; B1 in domain 99 is left out.
		assertEquals("{A=35/4, B=7/1}", top.toString());
		Map<String, String> underA = rollUp(s, children, "1", "xml", "<head><other><field uid=\"o1\" alias=\"total\" />"
				+ "<field uid=\"o2\" alias=\"cnt\" /></other><Entity name=\"Customer\" uid=\"demo.Customer\">"
				+ "<field uid=\"name\" type=\"string\" /></Entity></head>");
		// Under A, A's own row stands alone (0/1), A1 takes A1 and A1a (10 + 5 = 15 over 2 rows)
		// and A2 gives 20/1.
		assertEquals("{A=0/1, A1=15/2, A2=20/1}", underA.toString());

		// select 中没有 other 字段；没有 where 节点时仍按域过滤
		Map<String, String> p = new HashMap<String, String>();
		p.put("${node}", "0");
		request(s);
		// Removes the first other block, so rows carry only the name; they come back as plain
		// values, which the TreeSet sorts into [A, B].
		List named = QueryService.executeXmlQuery(query("Customer", children).replaceFirst("<other><field.*?</other>", ""), null, p, 0, 0);
		assertEquals("[A, B]", new java.util.TreeSet<Object>(named.subList(1, named.size())).toString());
		request(s);
		// 6 = one head row plus the five domain-1 rows; B1 in domain 99 is excluded.
		assertEquals(6, QueryService.executeXmlQuery("<xmlQuery version=\"2.0\"><select><Entity name=\"Customer\" alias=\"c\">"
				+ "<field name=\"name\" type=\"string\"/></Entity></select></xmlQuery>", null, p, 0, 0).size());

		// 不按域过滤且没有条件时子查询没有 where
		request(s);
		// With domainScope false, B1 is included and grouped under B, so the result is the head
		// plus the groups A and B: 3 rows.
		List all = QueryService.executeXmlQuery(query("Customer", "").replace("<select>", "<select domainScope=\"false\">"), null, p, 0, 0);
		assertEquals(3, all.size());

		// 非分类实体上的 ml_entity 被拒绝
		request(s);
		try {
			// OrderItem is not a classified entity, so building the query fails with the ml_entity
			// message.
			QueryService.executeXmlQuery(query("OrderItem", ""), null, p, 0, 0);
			fail("plain entity");
		} catch (Exception e) {
			assertEquals("生成查询失败，ml_entity 只能应用于分类实体中", e.getMessage());
		}
	}
}
