/*
 * Plain unit checks that need no login or request. They cover NumberUtil and StringUtil amount
 * spelling and number parsing, NamedParameterStatement on a MariaDB connection opened from
 * Framework settings, and WebdavStoreFactory creating instances of a given class. The nested Store
 * is the minimal IWebdavStorage that the factory test instantiates.
 */
package ime.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import apf.framework.Framework;

import ime.core.utils.NumberUtil;
import ime.core.utils.StringUtil;
import ime.document.webdav.IWebdavStorage;
import ime.document.webdav.WebdavStoreFactory;
import ime.jdbc.NamedParameterStatement;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.Test;

/**
 * J38 金额大写与数值转换，J39 命名参数语句（MariaDB），J40 WebDAV 存储工厂。
 */
public class UtilTest {

	@Test
	public void amountsInWords() throws Exception {
		// With true, the fraction is read as cents after "and" and the text ends with "Only". With
		// false, it is read after "point", and these results are trimmed before comparing.
		assertEquals("One Hundred Five and Five Cents Only", NumberUtil.toEnglish(105.5, true));
		assertEquals("Forty Two point Five", NumberUtil.toEnglish(42.5, false).trim());
		assertEquals("Ten Million", NumberUtil.toEnglish(1e7, false).trim());
		assertEquals("壹佰圆整", StringUtil.upcaseRMB(100.0));
		// 1005.5 shows a single 零 standing in for the empty hundreds and tens, and 整 appears only
		// when there are no jiao. 0.5 still starts with 零圆.
		assertEquals("壹仟零伍圆伍角", StringUtil.upcaseRMB(1005.5));
		assertEquals("零圆伍角", StringUtil.upcaseRMB(0.5));
		// In 10000001 the run of empty places between the ten-thousands and the units collapses
		// into one 零.
		assertEquals("壹仟万零壹圆整", StringUtil.upcaseRMB(10000001.0));
		assertEquals("壹亿零壹拾万圆贰角", StringUtil.upcaseRMB(100100000.2));
	}

	/** 左边为零的位不读出位名（1005 不是 "One Thousand and Hundred Five"）。 */
	@Test
	public void amountsInWordsLeaveOutZeroPlaces() throws Exception {
		// In these cases "and" appears only when a higher group is read and the last three digits
		// have no hundreds, as in 1005, 1010 and 1000005. 1100 and 101 get none.
		assertEquals("One Thousand and Five", NumberUtil.toEnglish(1005, false).trim());
		assertTrue(NumberUtil.toEnglish(2019.99, true).startsWith("Two Thousand and Nineteen and "));
		assertEquals("One Million and Five", NumberUtil.toEnglish(1000005, false).trim());
		assertEquals("One Thousand One Hundred", NumberUtil.toEnglish(1100, false).trim());
		assertEquals("One Hundred One", NumberUtil.toEnglish(101, false).trim());
		assertEquals("One Thousand and Ten", NumberUtil.toEnglish(1010, false).trim());
		// 位数多的小数（1.1 + 2.2 = 3.3000000000000003）不再得到空串
		assertTrue(NumberUtil.toEnglish(1.1 + 2.2, true).startsWith("Three and Three Zero "));
	}

	@Test
	public void numberConversions() throws Exception {
		// The asserts expect 2.345 and -2.345 to round away from zero to 2.35 and -2.35. A
		// negative digit count rounds to the left of the point, so 1234 at -2 gives 1200.
		assertEquals(2.35, NumberUtil.toFixed(2.345, 2), 0);
		assertEquals(-2.35, NumberUtil.toFixed(-2.345, 2), 0);
		assertEquals(1200, NumberUtil.toFixed(1234, -2), 0);
		// toLong truncates 12.9 to 12, toInt accepts exponent form, and unparsable text gives 0.
		assertEquals(12L, NumberUtil.toLong("12.9"));
		assertEquals(1000, NumberUtil.toInt("1e3"));
		assertEquals(0, NumberUtil.toInt("abc"));
		// toByte and toShort wrap around: 300 − 256 = 44 and 70000 − 65536 = 4464.
		assertEquals(44, NumberUtil.toByte("300"));
		assertEquals(4464, NumberUtil.toShort("70000"));
		assertEquals(1.5f, NumberUtil.toFloat("1.5"), 0);
		assertTrue(Double.isNaN(NumberUtil.toDouble(null)));
		assertEquals(0d, NumberUtil.toNumber(null), 0);
		assertTrue(NumberUtil.isNumber("-3.5"));
		assertFalse(NumberUtil.isNumber("1e5"));
		assertFalse(NumberUtil.isNumber("1.2.3"));
	}

	@Test
	public void namedParametersOnMariaDB() throws Exception {
		// Each setting is given as a property name, an environment variable name and a default.
		// try-with-resources closes the connection at the end.
		try (Connection c = DriverManager.getConnection(
				Framework.setting("ime.db.url", "IME_DB_URL", "jdbc:mariadb://localhost:3306/ime"),
				Framework.setting("ime.db.user", "IME_DB_USER", "ime"),
				Framework.setting("ime.db.password", "IME_DB_PASSWORD", "ime"))) {
			// A temporary table exists only for this connection.
			c.createStatement().execute("create temporary table T_NPS (a int, b varchar(20))");
			NamedParameterStatement insert = new NamedParameterStatement(c, "insert into T_NPS (a, b) values (:a, :b)");
			for (int i = 1; i <= 3; i++) {
				insert.setInt("a", i);
				insert.setString("b", "v" + i);
				insert.addBatch();
			}
			// Three batched inserts, each reporting one row.
			assertArrayEquals(new int[] { 1, 1, 1 }, insert.executeBatch());
			insert.close();

			NamedParameterStatement query = new NamedParameterStatement(c,
					"select ':a' as q, b from T_NPS where a = :a or b = :b or a = :a + 1 order by a");
			query.setLong("a", 1);
			query.setObject("b", "v3");
			ResultSet rs = query.executeQuery();
			StringBuilder sb = new StringBuilder();
			while (rs.next()) {
				sb.append(rs.getString("q")).append(rs.getString("b")).append(' ');
			}
			assertEquals(":av1 :av2 :av3 ", sb.toString());
			try {
				// Setting a name that does not appear in the SQL throws IllegalArgumentException
				// with this message.
				query.setInt("c", 1);
				fail("unknown parameter");
			} catch (IllegalArgumentException e) {
				assertEquals("Parameter not found: c", e.getMessage());
			}
			query.close();

			// Object 形式的 setTimestamp：null 与普通日期也被绑定
			NamedParameterStatement t = new NamedParameterStatement(c, "select :n is null, :d");
			// The Object overload binds null as SQL NULL and binds a java.util.Date as a timestamp
			// that keeps its milliseconds, here 86400000, one day after the epoch.
			t.setTimestamp("n", (Object) null);
			t.setTimestamp("d", (Object) new java.util.Date(86400000L));
			rs = t.executeQuery();
			rs.next();
			assertTrue(rs.getBoolean(1));
			assertEquals(86400000L, rs.getTimestamp(2).getTime());
			t.close();
		}
	}

	@Test
	public void webdavStoreOfTheCallersClass() throws Exception {
		// getStore builds a new instance on each call. A class that is not an IWebdavStorage gives
		// ClassCastException, and Proxy, which has no public no-argument constructor, gives
		// IllegalAccessException or InstantiationException.
		WebdavStoreFactory factory = new WebdavStoreFactory(Store.class);
		IWebdavStorage store = factory.getStore();
		assertTrue(store instanceof Store);
		assertNotSame(store, factory.getStore());
		try {
			new WebdavStoreFactory(String.class).getStore();
			fail("not a store");
		} catch (ClassCastException e) {
		}
		try {
			new WebdavStoreFactory(Proxy.class).getStore();
			fail("no public no-argument constructor");
		} catch (IllegalAccessException | InstantiationException e) {
		}
	}

	/** 调用方提供的存储类（方法不被调用）。 */
	public static class Store implements IWebdavStorage {
		/**
		 * Every method is an empty body or returns a default value; the factory test only needs a
		 * public class with an implicit public no-argument constructor.
		 */
		public void begin(java.security.Principal p, java.util.Hashtable h) {}
		public void checkAuthentication() {}
		public void commit() {}
		public void rollback() {}
		public boolean objectExists(String u) { return false; }
		public boolean isFolder(String u) { return false; }
		public boolean isResource(String u) { return false; }
		public void createFolder(String u) {}
		public void createResource(String u) {}
		public void setResourceContent(String u, java.io.InputStream c, String t, String e) {}
		public java.util.Date getLastModified(String u) { return null; }
		public java.util.Date getCreationDate(String u) { return null; }
		public String[] getChildrenNames(String u) { return null; }
		public java.io.InputStream getResourceContent(String u) { return null; }
		public long getResourceLength(String u) { return 0; }
		public void removeObject(String u) {}
	}
}
