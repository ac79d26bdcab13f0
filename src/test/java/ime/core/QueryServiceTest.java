/*
 * Covers QueryService for saved definitions, ad hoc XML queries and encrypted statements, checked
 * against seeded CORE_Group ids. The first test is one ordered scenario: it creates a definition,
 * runs it in 1.0 and 2.0 forms, pages and counts it, computes statistics and removes it, so later
 * steps depend on earlier ones. Result rows are read by ids(), which skips head rows and takes one
 * numeric column. Every service call is preceded by request(s).
 */
package ime.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import apf.util.BusinessException;

import ime.TestBase;
import ime.core.entity.QueryDefinition;
import ime.core.services.QueryService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.dom4j.DocumentHelper;
import org.junit.Test;

/**
 * J22-J24：保存的XML查询（1.0 与 2.0 定义、分页、XML/JSON 结果头、计数、统计、定义的增删改），
 * 即席XML查询（翻译与执行，全部条件类型），加密的 HQL/SQL 查询。查询对象为种子数据中的 CORE_Group：
 * id 1..8,12,16,17；Parent_ID 除 1 外均为 1；MemberType_NR 为 0 的是 1,4,5,16,17。
 */
public class QueryServiceTest extends TestBase {

	/**
	 * ORDER is a placeholder the test swaps for asc or desc; the single condition compares
	 * memberType with the mt parameter.
	 */
	static final String V1 = "<xmlQuery><select domainScope=\"false\">a.id, a.name</select><from>Group a</from>"
			+ "<where><exp type=\"5\" left=\"a.memberType\" right=\"mt\" rightType=\"param\" valueType=\"2\"/></where>"
			+ "<other>order by a.id ORDER</other></xmlQuery>";

	/** 2.0 查询：other 字段 + 实体字段（long 带 currency 与 alias），where 与 other 由调用者给出。 */
	static String v2(String where, String other) {
		return "<xmlQuery version=\"2.0\"><select domainScope=\"false\">"
				+ "<other><field uid=\"o1\" name=\"g.Note_TX\" alias=\"note\"/></other>"
				+ "<Entity name=\"CORE_Group\" table=\"CORE_Group\" alias=\"g\" uid=\"core.Group\">"
				+ "<field uid=\"g1\" name=\"id\" type=\"long\" currency=\"true\" alias=\"gid\"/>"
				+ "<field uid=\"g2\" name=\"MemberType_NR\" type=\"integer\"/></Entity></select>" + where
				+ (other != null ? other : "<other><groupBy/><orderBy><field entity=\"CORE_Group\" name=\"id\" type=\"long\"/></orderBy></other>")
				+ "</xmlQuery>";
	}

	/**
	 * With option="false" the parent parameter must be supplied when the query is executed;
	 * translation still works without it.
	 */
	static final String PARENT = "<where><exp type=\"5\" leftEntity=\"CORE_Group\" leftField=\"Parent_ID\" right=\"parent\" "
			+ "rightType=\"param\" valueType=\"3\" option=\"false\"/></where>";

	/**
	 * Key, value pairs to a map; an odd argument count throws ArrayIndexOutOfBoundsException.
	 */
	static Map<String, String> params(String... kv) {
		Map<String, String> m = new HashMap<String, String>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put(kv[i], kv[i + 1]);
		}
		return m;
	}

	/** 结果行中的 id 列（第 col 列），跳过 skip 行结果头。 */
	static List<Long> ids(List rows, int skip, int col) {
		List<Long> r = new ArrayList<Long>();
		for (Object row : rows.subList(skip, rows.size())) {
			// Each row must be an Object[], and the chosen column must be a Number; a head row
			// left unskipped would fail the cast.
			r.add(((Number) ((Object[]) row)[col]).longValue());
		}
		return r;
	}

	@Test
	public void savedQueriesDefinitionsPagingHeadsCountAndStatistics() throws Exception {
		HttpSession s = loginAsAdministrator();
		QueryService qs = new QueryService();
		request(s);
		QueryDefinition d = new QueryDefinition();
		d.setUid("h8.groups");
		d.setName("groups");
		d.setDefinitionXml(V1.replace("ORDER", "asc"));
		// The definition is looked up again by id and by uid, and both lookups must agree.
		long id = qs.createQueryDefinition(d).getId();
		request(s);
		assertEquals("h8.groups", qs.getQueryDefinition(id).getUid());
		assertEquals(id, qs.getQueryDefinitionByUID("h8.groups").getId());

		// 1.0（HQL）：不插入结果头；按 uid 与按 id 执行同一定义
		request(s);
		// mt=0 matches groups 1, 4, 5, 16 and 17, with no head row. Skipping 1 and taking 2 by id
		// gives 4 and 5, and the count is 5 whatever the paging.
		assertEquals(Arrays.asList(1L, 4L, 5L, 16L, 17L), ids(QueryService.executeQuery("h8.groups", null, params("mt", "0"), 0, 0), 0, 0));
		request(s);
		assertEquals(Arrays.asList(4L, 5L), ids(QueryService.executeQuery(String.valueOf(id), null, params("mt", "0"), 1, 2), 0, 0));
		request(s);
		assertEquals(5L, QueryService.getResultCount("h8.groups", null, params("mt", "0")));

		// modify 之后缓存的定义失效，按新定义执行
		QueryDefinition m = new QueryDefinition();
		m.setId(id);
		m.setUid("h8.groups");
		m.setDefinitionXml(V1.replace("ORDER", "desc"));
		request(s);
		// After the change to desc, the first two rows are 17 and 16, so the cached definition is
		// not reused.
		qs.modifyQueryDefintion(m);
		request(s);
		assertEquals(Arrays.asList(17L, 16L), ids(QueryService.executeQuery("h8.groups", null, params("mt", "0"), 0, 2), 0, 0));

		// 2.0（本地SQL）：首页插入 XML 结果头，附加条件经 conditions 传入
		request(s);
		qs.updateQueryDefintion("h8.groups", v2(PARENT, null));
		List<Map<String, String>> conds = Collections.singletonList(params("type", "15", "leftEntity", "CORE_Group",
				"leftField", "id", "right", "skip", "rightType", "param", "valueType", "3"));
		request(s);
		// Only the first page gets a head, so here ids skips one row and reads column 1 (gid,
		// after note); the page starting at 3 has no head and skips none.
		List page = QueryService.executeQuery("h8.groups", conds, params("parent", "1", "skip", "16"), 0, 3);
		String head = (String) page.get(0);
		DocumentHelper.parseText(head);
		assertTrue(head, head.contains("currency=\"true\" alias=\"gid\""));
		assertEquals(Arrays.asList(2L, 3L, 4L), ids(page, 1, 1));
		request(s);
		assertEquals(Arrays.asList(5L, 6L, 7L), ids(QueryService.executeQuery("h8.groups", conds, params("parent", "1", "skip", "16"), 3, 3), 0, 1));
		request(s);
		// The JSON head is forced onto a later page and the order becomes id descending. Without
		// the skip condition, the ten children descending are 17, 16, 12, 8, 7, 6, 5, 4, 3, 2, so
		// skipping 8 leaves 3 and 2.
		page = QueryService.executeQuery("h8.groups", null, params("parent", "1", "$head_type$", "json",
				"$always_insert_head$", "true", "$orderBy$", "CORE_Group,id,desc"), 8, 3);
		assertEquals("[\"other.note\",\"CORE_Group.id\",\"CORE_Group.MemberType_NR\"]", page.get(0));
		assertEquals(Arrays.asList(3L, 2L), ids(page, 1, 1));
		request(s);
		assertEquals(9L, QueryService.getResultCount("h8.groups", conds, params("parent", "1", "skip", "16")));

		// 统计：groups 为分组字段，columns 为统计列
		request(s);
		// Each row is [count, max id, MemberType_NR]. For type 0 among group 1's children (4, 5,
		// 16, 17) this gives count 4 and max 17.
		List stat = QueryService.executeStatQuery("h8.groups", null, params("parent", "1"),
				Arrays.asList("CORE_Group.MemberType_NR"), Arrays.asList("count:*", "max:CORE_Group.id"));
		assertEquals(7, stat.size());
		for (Object row : stat) {
			Object[] r = (Object[]) row;
			if (((Number) r[2]).intValue() == 0) {
				assertEquals(4L, ((Number) r[0]).longValue());
				assertEquals(17L, ((Number) r[1]).longValue());
			}
		}

		// 定制SQL：计数与结果一致
		request(s);
		// The custom WHERE returns a head plus five rows (6), while the count is 5 because the
		// head is not counted.
		qs.updateQueryDefintion("h8.custom", v2("<customerSQL><all>WHERE g.MemberType_NR = 0</all></customerSQL>", null));
		request(s);
		assertEquals(6, QueryService.executeQuery("h8.custom", null, params(), 0, 0).size());
		request(s);
		assertEquals(5L, QueryService.getResultCount("h8.custom", null, params()));

		// 删除：按 id 与按 uid
		request(s);
		qs.removeQueryDefinition(id);
		request(s);
		qs.removeQueryDefinitionByUID("h8.custom");
		request(s);
		assertNull(qs.getQueryDefinition(id));
		assertNull(qs.getQueryDefinitionByUID("h8.custom"));
		try {
			request(s);
			QueryService.executeQuery("h8.groups", null, params("parent", "1"), 0, 0);
			fail("removed query");
		} catch (BusinessException e) {
			assertEquals("Query.NotFoundQuery", e.getCode());
		}
	}

	/**
	 * Shared attribute prefix so each condition names a CORE_Group column after leftField=.
	 */
	static final String E = "leftEntity=\"CORE_Group\" leftField=";

	@Test
	public void adHocQueriesCoverEveryConditionTypeAndRefuseMissingRequiredParameter() throws Exception {
		HttpSession s = loginAsAdministrator();
		// and / or / not，between、ge、lt、ne、in；param 与 val（按 uid 取值）
		String w1 = "<where><exp type=\"2\"><exp type=\"7\" " + E + "\"id\" right=\"lo\" rightType=\"param\" valueType=\"3\"/>"
				+ "<exp type=\"13\" uid=\"hi\" " + E + "\"id\" right=\"x\" rightType=\"val\" valueType=\"2\"/></exp>"
				+ "<exp type=\"1\"><exp type=\"15\" uid=\"mtne\" " + E + "\"MemberType_NR\" right=\"x\" rightType=\"val\" valueType=\"2\"/>"
				+ "<exp type=\"20\" " + E + "\"id\" right=\"ids\" rightType=\"param\" valueType=\"3\"/></exp>"
				+ "<exp type=\"3\"><exp type=\"4\" " + E + "\"id\" right=\"b1\" rightType=\"param\" right2=\"b2\" rightType2=\"param\" valueType=\"3\"/></exp>"
				+ "<exp type=\"5\" " + E + "\"id\" right=\"absent\" rightType=\"param\" valueType=\"3\"/></where>";
		request(s);
		// For rightType val, the value is looked up in the parameters by the condition's uid (hi,
		// mtne). The parameter "absent" is not supplied and its condition has no option attribute,
		// yet execution succeeds.
		assertEquals(Arrays.asList(2L, 3L, 4L, 5L, 12L), ids(QueryService.executeXmlQuery(v2(w1, null), null,
				params("lo", "2", "hi", "17", "mtne", "0", "ids", "4,5", "b1", "6", "b2", "8"), 0, 0), 1, 1));

		// like、gt、le、isNull、isNotNull、eq（字符串/布尔 val、double param、prop、sql、svrval sql/now）、日期参数
		String w2 = "<where><exp type=\"19\" uid=\"nm\" " + E + "\"Name_TX\" right=\"x\" rightType=\"val\" valueType=\"1\"/>"
				+ "<exp type=\"9\" uid=\"gtv\" " + E + "\"id\" right=\"x\" rightType=\"val\" valueType=\"2\"/>"
				+ "<exp type=\"11\" " + E + "\"CreateTime_DT\" right=\"now\" rightType=\"svrval\"/>"
				+ "<exp type=\"7\" " + E + "\"CreateTime_DT\" right=\"since\" rightType=\"param\" valueType=\"7\"/>"
				+ "<exp type=\"24\" " + E + "\"PriValue_TX\"/><exp type=\"23\" " + E + "\"Parent_ID\"/>"
				+ "<exp type=\"5\" " + E + "\"id\" rightType=\"prop\" rightEntity=\"CORE_Group\" rightField=\"Resource_ID\"/>"
				+ "<exp type=\"5\" " + E + "\"Note_TX\" right=\"is not null\" rightType=\"sql\"/>"
				+ "<exp type=\"5\" " + E + "\"id\" right=\"sql:g.Parent_ID = 1\" rightType=\"svrval\"/>"
				+ "<exp type=\"5\" uid=\"hc\" " + E + "\"HasChildren_YN\" right=\"x\" rightType=\"val\" valueType=\"4\"/>"
				+ "<exp type=\"1\"><exp type=\"5\" uid=\"nmeq\" " + E + "\"Name_TX\" right=\"x\" rightType=\"val\" valueType=\"1\"/>"
				+ "<exp type=\"5\" " + E + "\"id\" right=\"dbl\" rightType=\"param\" valueType=\"6\"/></exp></where>";
		// The nm, gtv, hc and nmeq values are looked up by uid; since=0 is a date parameter given
		// as epoch milliseconds.
		Map<String, String> p2 = params("nm", "组", "gtv", "2", "since", "0", "hc", "false", "nmeq", "根文档组", "dbl", "17.0");
		request(s);
		assertEquals(Arrays.asList(4L), ids(QueryService.executeXmlQuery(v2(w2, null), null, p2, 0, 0), 1, 1));

		// 字符串 val 以反斜杠结尾、val 无 valueType；小于只有日期的值不含当天；other 只有 orderBy 或 groupBy；字段无 type
		sqlUpdate("update CORE_Group set CreateTime_DT = '2020-05-01 12:00:00' where id = 5");
		String w3 = "<where><exp type=\"5\" uid=\"nm\" " + E + "\"Name_TX\" right=\"x\" rightType=\"val\" valueType=\"1\"/>"
				+ "<exp type=\"5\" uid=\"mt\" " + E + "\"MemberType_NR\" right=\"x\" rightType=\"val\"/>"
				+ "<exp type=\"13\" " + E + "\"CreateTime_DT\" right=\"before\" rightType=\"param\" valueType=\"7\" option=\"true\"/></where>";
		// Midnight of 2020-05-01 in milliseconds, in the JVM's default time zone because
		// Timestamp.valueOf reads local time; group 5 was created at noon that day.
		String day = String.valueOf(java.sql.Timestamp.valueOf("2020-05-01 00:00:00").getTime());
		request(s);
		// A value ending in a backslash runs without error and matches nothing: only the head row
		// comes back.
		assertEquals(1, QueryService.executeXmlQuery(v2(w3, null), null, params("nm", "root\\", "mt", "0"), 0, 0).size());
		request(s);
		assertEquals(1, QueryService.executeXmlQuery(v2(w3, null), null, params("nm", "子域组", "mt", "0", "before", day), 0, 0).size());
		request(s);
		assertEquals(Arrays.asList(5L), ids(QueryService.executeXmlQuery(v2(w3, null), null, params("nm", "子域组", "mt", "0"), 0, 0), 1, 1));
		String[] others = { "<other><orderBy><field entity=\"CORE_Group\" name=\"id\" type=\"long\"/></orderBy></other>",
				"<other><groupBy><field entity=\"CORE_Group\" name=\"id\" type=\"long\"/></groupBy></other>" };
		for (String o : others) {
			request(s);
			// Dropping the integer type from the field still works: 12 = head + all 11 seeded
			// groups, whichever of the two other blocks is used.
			assertEquals(12, QueryService.executeXmlQuery(v2("", o).replace(" type=\"integer\"", ""), null, params(), 0, 0).size());
		}

		// 翻译：缺少参数时仍给出SQL（参数不校验）；执行：必需参数缺失被拒绝；_svrvals_ 提供参数
		request(s);
		String sql = QueryService.translateXmlQuery(v2(PARENT, null), params());
		// The parameter stays a named placeholder in the generated SQL, which is why translation
		// does not need its value.
		assertTrue(sql, sql.contains("FROM CORE_Group g WHERE g.Parent_ID = :parent"));
		try {
			request(s);
			QueryService.executeXmlQuery(v2(PARENT, null), null, params(), 0, 0);
			fail("required parameter missing");
		} catch (Exception e) {
			assertEquals("执行查询所需的参数不足：parent", e.getMessage());
		}
		request(s);
		// _svrvals_ carries name=value entries separated by \r\t; parent=1 supplies the required
		// parameter, giving the head plus ten children.
		assertEquals(11, QueryService.executeXmlQuery(v2(PARENT, null), null, params("_svrvals_", "a=b\r\tparent=1"), 0, 0).size());
	}

	/** "$" + Base64(XXTEA(text))，密钥为 QueryService 中的密钥。 */
	static String encrypt(String text) throws Exception {
		// key is a private static field, read by reflection so the test can encrypt the same way
		// QueryService expects. The transport result is trimmed of its first two characters and
		// its last one before the $ prefix is added.
		Field f = QueryService.class.getDeclaredField("key");
		f.setAccessible(true);
		String t = transport(text, (String) f.get(null));
		return "$" + t.substring(2, t.length() - 1);
	}

	@Test
	public void encryptedHqlAndSqlQueriesAndRefusedStatements() throws Exception {
		HttpSession s = loginAsAdministrator();
		request(s);
		// Five groups have memberType 0; ordered by id, the first is root.
		List groups = QueryService.executeEntityHQL(encrypt("from Group g where g.memberType = 0 order by g.id"));
		assertEquals(5, groups.size());
		assertEquals("root", ((ime.core.entity.Group) groups.get(0)).getName());
		request(s);
		// Skipping 1 and taking 2 of the id-ordered rows gives ids 2 and 3.
		assertEquals(Arrays.asList(2L, 3L), ids(QueryService.executeSQLQuery(null,
				encrypt("select id, Name_TX from CORE_Group order by id"), 1, 2), 0, 0));

		// Pairs of statement and expected message: the first is not encrypted and is rejected as
		// invalid; the others are encrypted but rejected as illegal statements.
		String[][] refused = { { "select id from CORE_Group", "无效语句。" },
				{ encrypt("delete from CORE_Group"), "非法的SQL语句。" },
				{ encrypt("select id from CORE_Group; drop table CORE_Group"), "非法的SQL语句。" },
				{ encrypt("SELECT * FROM x WHERE a = xp_cmdshell"), "非法的SQL语句。" },
				{ encrypt("select id from CORE_Group\nfor update"), "非法的SQL语句。" },
				{ encrypt("show tables"), "非法的SQL语句：show tables" } };
		for (String[] r : refused) {
			try {
				request(s);
				QueryService.executeSQLQuery(null, r[0], 0, 0);
				fail(r[0]);
			} catch (Exception e) {
				assertEquals(r[1], e.getMessage());
			}
		}
		try {
			request(s);
			QueryService.executeEntityHQL(encrypt("update Group set name = 'x'"));
			fail("update");
		} catch (Exception e) {
			assertEquals("非法的SQL语句。", e.getMessage());
		}
		// A fresh session that never logged in is refused with System.NotLogin by both the SQL
		// path and the HQL path.
		for (int i = 0; i < 2; i++) {
			request(newSession());
			try {
				if (i == 0) {
					QueryService.executeSQLQuery(null, encrypt("select 1 from CORE_Group"), 0, 0);
				} else {
					QueryService.executeEntityHQL(encrypt("from Group"));
				}
				fail("not logged in");
			} catch (BusinessException e) {
				assertEquals("System.NotLogin", e.getCode());
			}
		}
	}
}
