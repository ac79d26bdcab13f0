/*
 * Checks sequence numbering through one SequenceService: generate creates an unknown type on the
 * fly, recycle hands numbers back, and zeroStart and reset periods change the next number. Type
 * create, modify and remove are covered as well. Every service call runs in its own request on the
 * admin session. Resets are forced by rewriting LastTime_DT through setLastTime, and one test
 * switches the default time zone so that two calls fall on adjacent days.
 */
package ime.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import ime.TestBase;
import ime.core.entity.SequenceType;
import ime.core.services.SequenceService;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.TimeZone;

import javax.servlet.http.HttpSession;

import org.junit.Test;

/**
 * J21 序号：未知名称时即时建立类型；回收（null 子码与 "" 相同）；zeroStart；按年/月/日重置；类型的增改删。
 */
public class SequenceServiceTest extends TestBase {

	private final SequenceService service = new SequenceService();

	/**
	 * Every type built here is recyclable. The reset test passes periods 1, 2 and 3, setting its
	 * start to the beginning of the year, the month and the day respectively.
	 */
	private static SequenceType type(String name, int resetPeriod, boolean zeroStart) {
		SequenceType t = new SequenceType();
		t.setName(name);
		t.setRecyclable(true);
		t.setResetPeriod(resetPeriod);
		t.setZeroStart(zeroStart);
		return t;
	}

	@Test
	public void sequencesAndTheirTypes() throws Exception {
		HttpSession s = loginAsAdministrator();
		request(s);
		// The unknown name creates a recyclable type. null and "" share one counter, so the next
		// call gives 2.
		assertEquals(1L, service.generate("订单号", null));
		assertEquals(1L, sqlValue("select count(*) from CORE_SequenceType where Name_TX = '订单号' and Recyclable_YN = 1"));
		request(s);
		assertEquals(2L, service.generate("订单号", ""));
		request(s);
		// Sub-code "A" in domain 1 keeps its own counter, starting at 1.
		assertEquals(1L, service.generateForDomain("订单号", "A", 1));
		request(s);
		// Recycling 2, the last number issued, rolls the counter back, so 2 is issued again and
		// then 3. Recycling the earlier 1 puts it into a pool that is used first, after which
		// counting resumes at 4.
		service.recycle("订单号", null, 2); // 最后发出的号：计数退回
		request(s);
		assertEquals(2L, service.generate("订单号", null));
		request(s);
		assertEquals(3L, service.generate("订单号", null));
		request(s);
		service.recycleForDomain("订单号", null, 1, 1); // 较早的号：进入回收池，下次先用
		request(s);
		assertEquals(1L, service.generate("订单号", null));
		request(s);
		assertEquals(4L, service.generate("订单号", null));

		request(s);
		// With zeroStart the first number is 0, then 1.
		SequenceType zero = service.createSequenceType(type("凭证号", 0, true));
		request(s);
		assertEquals(0L, service.generate("凭证号", null));
		request(s);
		assertEquals(1L, service.generate("凭证号", null));
		zero.setName("订单号");
		request(s);
		ResourceServiceTest.assertRefused("Sequence.NameNotUnique", () -> service.modifySequenceType(zero));
		request(s);
		ResourceServiceTest.assertRefused("Sequence.InvalidateType", () -> service.createSequenceType(type(" ", 0, false)));
		// After the rename with zeroStart off, the counter continues at 2. Removing the type
		// deletes its CORE_Sequence rows, and generating under the name again recreates the type
		// from 1.
		zero.setName("记账凭证号");
		zero.setZeroStart(false);
		request(s);
		service.modifySequenceType(zero);
		request(s);
		assertEquals(2L, service.generate("记账凭证号", null));
		request(s);
		service.removeSequenceType(zero.getId());
		assertNull(sqlValue("select id from CORE_Sequence where SequenceType_ID = ?", zero.getId()));
		request(s);
		assertEquals(1L, service.generate("记账凭证号", null)); // 类型已删：重新即时建立
	}

	/** 上次发号在本周期开始时不重置，在上一周期末时重置。 */
	@Test
	public void yearlyMonthlyDailyReset() throws Exception {
		HttpSession s = loginAsAdministrator();
		for (int period = 1; period <= 3; period++) {
			String name = "周期" + period;
			request(s);
			service.createSequenceType(type(name, period, false));
			// start is midnight at the beginning of the current period: period 1 also moves to
			// January 1, period 2 to the 1st, and period 3 keeps today.
			Calendar start = Calendar.getInstance();
			if (period == 1) {
				start.set(Calendar.MONTH, Calendar.JANUARY);
			}
			if (period <= 2) {
				start.set(Calendar.DATE, 1);
			}
			start.set(Calendar.HOUR_OF_DAY, 0);
			start.set(Calendar.MINUTE, 0);
			start.set(Calendar.SECOND, 0);
			start.set(Calendar.MILLISECOND, 0);
			request(s);
			assertEquals(1L, service.generate(name, "x"));
			// A last time exactly at the period start counts as this period and gives 2. One
			// second earlier falls in the previous period and resets the counter to 1.
			setLastTime(name, start.getTimeInMillis());
			request(s);
			assertEquals(name, 2L, service.generate(name, "x"));
			setLastTime(name, start.getTimeInMillis() - 1000);
			request(s);
			assertEquals(name, 1L, service.generate(name, "x"));
		}
	}

	/** 日重置的序列：前一日回收的号不在新的一日再发出（以两个时区模拟相邻两日）。 */
	@Test
	public void dailyRecycledNumberStaysInItsDay() throws Exception {
		HttpSession s = loginAsAdministrator();
		TimeZone tz = TimeZone.getDefault();
		try {
			// GMT-12 and GMT+14 are 26 hours apart, so the same instant always falls on a later
			// calendar date in the second zone. The daily reset therefore gives 1 there instead of
			// reusing the 2 recycled on the earlier day.
			TimeZone.setDefault(TimeZone.getTimeZone("GMT-12:00"));
			request(s);
			service.createSequenceType(type("日号", 3, false));
			for (int i = 1; i <= 3; i++) {
				request(s);
				assertEquals(i, service.generate("日号", null));
			}
			request(s);
			service.recycle("日号", null, 2);
			TimeZone.setDefault(TimeZone.getTimeZone("GMT+14:00"));
			request(s);
			assertEquals(1L, service.generate("日号", null));
		} finally {
			TimeZone.setDefault(tz);
		}
	}

	private static void setLastTime(String typeName, long time) throws Exception {
		// Rewrites LastTime_DT on every sequence row of the type found by that name.
		sqlUpdate("update CORE_Sequence set LastTime_DT = ? where SequenceType_ID ="
				+ " (select id from CORE_SequenceType where Name_TX = ?)", new Timestamp(time), typeName);
	}
}
