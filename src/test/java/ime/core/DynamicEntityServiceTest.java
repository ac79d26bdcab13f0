/*
 * Tests record services on the Customer (master, multilevel) and OrderItem (child, referencing
 * customer) entities that `AppFixture` publishes. One administrator session is created in
 * `@BeforeClass` and bound with `request` before every service call. The helpers `create`, `get`,
 * `instruction` and `map` build string-valued field maps and make that call. Results come back as
 * typed maps and are checked directly or through SQL counts.
 */
package ime.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import apf.util.BusinessException;

import ime.AppFixture;
import ime.TestBase;
import ime.core.services.DynamicEntityService;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.servlet.http.HttpSession;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J28 动态实体记录（创建、修改时引用记录的标签随之更新、被引用时拒绝删除、读取、计数、分页查询、
 * 服务指令、多层编码）与 J29 记录家族，用 AppFixture 发布的 Customer（三层分类）与 OrderItem（引用 Customer）。
 */
public class DynamicEntityServiceTest extends TestBase {

	/**
	 * The key of the OrderItem list in the maps passed to `createEntityFamily` and
	 * `modifyEntityFamily`.
	 */
	private static final String FAMILY = "$1$Customer$OrderItem$customer";

	/**
	 * Shared by every test method in this class. Each service call rebinds it with
	 * `request(admin)` first.
	 */
	private static HttpSession admin;

	@BeforeClass
	public static void publishApplication() throws Exception {
		admin = loginAsAdministrator();
		AppFixture.create(admin);
	}

	@Test
	public void recordsCreateModifyCountQueryAndInstruction() throws Exception {
		// Field values go in as strings and come back typed: `id` as `Long`, `qty` as `Integer`,
		// and `domainId` as the administrator's domain 1.
		Map<String, Object> c = create(AppFixture.MASTER, "name", "Acme", "balance", "10");
		long cid = (Long) c.get("id");
		assertEquals(1L, c.get("domainId"));
		Map<String, Object> o = create(AppFixture.CHILD, "customer_id", "" + cid, "customer_label", "Acme", "qty", "3");
		assertEquals("系统管理员", o.get("FM_CreatePrinName"));
		assertEquals(3, o.get("qty"));

		request(admin);
		// Renaming the customer also rewrites `customer_label` on the OrderItem that references
		// it.
		DynamicEntityService.modifyEntity(AppFixture.MASTER, map("id", "" + cid, "name", "Acme Ltd"), null);
		request(admin);
		assertEquals("Acme Ltd", DynamicEntityService.getEntity((Long) o.get("id"), AppFixture.CHILD).get("customer_label"));

		create(AppFixture.MASTER, "name", "Q1");
		create(AppFixture.MASTER, "name", "Q2");
		create(AppFixture.MASTER, "name", "Q3");
		request(admin);
		assertEquals(3L, DynamicEntityService.getEntityCount(AppFixture.MASTER, "name like 'Q%'"));
		request(admin);
		assertEquals(1L, DynamicEntityService.getEntityCount(AppFixture.CHILD, "customer_id = " + cid));
		request(admin);
		// With arguments 1 and 1, the query returns a single row starting after the first of Q1 to
		// Q3, which is Q2.
		List page = DynamicEntityService.queryEntity(AppFixture.MASTER, "name like 'Q%'", 1, 1);
		assertEquals(1, page.size());
		assertEquals("Q2", ((Map) page.get(0)).get("name"));
		// 域共享时没有条件的计数与查询
		System.setProperty("ime.domain.share", "true");
		try {
			request(admin);
			assertEquals(1L, DynamicEntityService.getEntityCount(AppFixture.CHILD, null));
			request(admin);
			assertEquals(1, DynamicEntityService.queryEntity(AppFixture.CHILD, "", 0, 5).size());
		} finally {
			System.clearProperty("ime.domain.share");
		}

		// Balance 10 plus 5, minus 3, gives 12.
		instruction("increase", cid, "balance", "5");
		instruction("decrease", cid, "balance", "3");
		request(admin);
		assertEquals(12L, DynamicEntityService.getEntity(cid, AppFixture.MASTER).get("balance"));
	}

	@Test
	public void removeRefusedWhileReferencedAndMultilevelCodes() throws Exception {
		final long root = (Long) create(AppFixture.MASTER, "name", "Root").get("id");
		long child = (Long) create(AppFixture.CHILD, "customer_id", "" + root, "customer_label", "Root").get("id");
		// Removing a customer that an OrderItem still references is refused. Once the item is
		// removed, the customer can go.
		expect("DynamicEntity.ForeignKeyViolation", "无法删除当前对象，在订单明细中尚存在对当前对象的引用。", () -> {
			request(admin);
			DynamicEntityService.removeEntity(root, AppFixture.MASTER, null);
			return null;
		});
		request(admin);
		DynamicEntityService.removeEntity(child, AppFixture.CHILD, null);

		// 三层：每层 20 位，子节点的编码 = 父编码 + 序号 << (20 * 余下层数)
		long rootCode = (Long) get(root).get("_ml_code_");
		Map<String, Object> l2 = create(AppFixture.MASTER, "name", "L2a", "ml_parent", "" + root);
		Map<String, Object> l2b = create(AppFixture.MASTER, "name", "L2b", "ml_parent", "" + root);
		final Map<String, Object> l3 = create(AppFixture.MASTER, "name", "L3", "ml_parent", "" + l2.get("id"));
		assertEquals(Arrays.asList(rootCode + (1L << 20), 2), Arrays.asList(l2.get("_ml_code_"), l2.get("_ml_level_")));
		assertEquals(rootCode + (2L << 20), l2b.get("_ml_code_"));
		assertEquals(Arrays.asList(rootCode + (1L << 20) + 1, 3), Arrays.asList(l3.get("_ml_code_"), l3.get("_ml_level_")));
		expect("DynamicEntity.Multilevel", "无法创建对象，已超出当前最大级数", () -> create(AppFixture.MASTER, "name", "L4",
				"ml_parent", "" + l3.get("id")));

		request(admin);
		DynamicEntityService.removeEntity(root, AppFixture.MASTER, null);
		assertNull(get(root));
	}

	@Test
	public void recordFamiliesCreateModifyAndRead() throws Exception {
		Map<String, List<Map<String, String>>> families = new HashMap<String, List<Map<String, String>>>();
		// The first child refers to the master through the placeholder id "$m" and copies the
		// master's label with "$parent.label". The second child, with an empty id, is created the
		// same way.
		families.put(FAMILY, Arrays.asList(
				map("customer_id", "$m", "customer_label", "$parent.label", "qty", "1"),
				map("id", "", "customer_id", "$m", "customer_label", "$parent.label", "qty", "2")));
		request(admin);
		long mid = (Long) DynamicEntityService.createEntityFamily(AppFixture.MASTER, map("id", "$m", "name", "Fam"),
				families, null).get("id");
		assertEquals(2L, AppFixture.queryLong("select count(*) from DYNA_OrderItem where customer_id = " + mid
				+ " and customer_label = 'Fam'"));
		long c1 = AppFixture.queryLong("select id from DYNA_OrderItem where customer_id = " + mid + " and qty = 1");
		long c2 = AppFixture.queryLong("select id from DYNA_OrderItem where customer_id = " + mid + " and qty = 2");

		// Child c1 gets qty 5, c2 is deleted by "$delete$", and two new children link through
		// "$parent.id". Afterwards all three remaining children carry the new label "Fam2".
		families.put(FAMILY, Arrays.asList(map("id", "" + c1, "qty", "5"), map("id", "" + c2, "$delete$", "true"),
				map("customer_id", "$parent.id", "customer_label", "$parent.label", "qty", "7"),
				map("id", "", "customer_id", "$parent.id", "customer_label", "$parent.label", "qty", "9")));
		request(admin);
		DynamicEntityService.modifyEntityFamily(AppFixture.MASTER, map("id", "" + mid, "name", "Fam2"), families, null);
		assertEquals(3L, AppFixture.queryLong("select count(*) from DYNA_OrderItem where customer_id = " + mid
				+ " and customer_label = 'Fam2' and qty in (5, 7, 9)"));
		assertEquals(0L, AppFixture.queryLong("select count(*) from DYNA_OrderItem where id = " + c2));

		request(admin);
		// Reads the family starting from child c1. Its own fields come back under "$master", and
		// the referenced Customer comes back under "customer", following the given mapping.
		Map<String, Map<String, Object>> family = DynamicEntityService.getEntityFamily(c1, AppFixture.CHILD,
				Collections.singletonMap("#1#customer", AppFixture.MASTER));
		assertEquals(5, family.get("$master").get("qty"));
		assertEquals("Fam2", family.get("customer").get("name"));
	}

	private static Map<String, Object> create(String entity, String... kv) throws Exception {
		request(admin);
		return DynamicEntityService.createEntity(entity, map(kv), null);
	}

	private static Map<String, Object> get(long id) throws Exception {
		request(admin);
		return DynamicEntityService.getEntity(id, AppFixture.MASTER);
	}

	private static void instruction(String cmd, long id, String property, String count) throws Exception {
		request(admin);
		DynamicEntityService.executeInstruction(map("cmd", cmd, "entity", AppFixture.MASTER, "id", "" + id,
				"property", property, "count", count));
	}

	private static Map<String, String> map(String... kv) {
		Map<String, String> m = new HashMap<String, String>();
		// Reads the arguments as key/value pairs; an odd count throws
		// `ArrayIndexOutOfBoundsException`.
		for (int i = 0; i < kv.length; i += 2) {
			m.put(kv[i], kv[i + 1]);
		}
		return m;
	}

	/**
	 * Fails when the call returns normally and checks both the code and the message of the
	 * `BusinessException`. Any other exception propagates and fails the test.
	 */
	private static void expect(String code, String message, Callable<?> call) throws Exception {
		try {
			call.call();
			fail("expected " + code);
		} catch (BusinessException e) {
			assertEquals(code, e.getCode());
			assertEquals(message, e.getMessage());
		}
	}
}
