/*
 * Exercises PrincipalService as the administrator, or as the user for a password change: listing,
 * lookups, edits, group moves and removal of principals, password handling under each encoder
 * chosen by password.encryptor, and a user's role set. createPrincipal is always refused by the
 * licence cap, so test users come from insertPrincipal. Each service call is preceded by
 * request(...) to choose the acting session. Any test that switches password.encryptor sets it
 * back to SHA-1 in a finally block.
 */
package ime.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import apf.util.BusinessException;

import ime.TestBase;
import ime.core.Environment;
import ime.core.entity.Group;
import ime.core.services.GroupService;
import ime.security.entity.Principal;
import ime.security.entity.Role;
import ime.security.services.PrincipalService;
import ime.security.services.RoleService;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.servlet.http.HttpSession;

import org.junit.Test;

/**
 * J06 用户、J07 密码与加密方式、J08 用户的角色：管理员（或用户本人）经 LoginSession 登入后调用 PrincipalService。
 * createPrincipal 受许可证上限限制（总是拒绝），其余用户直接插入。
 */
public class PrincipalServiceTest extends TestBase {

	private final PrincipalService service = new PrincipalService();

	/** 管理员在根组下建立一个部门组（成员类型 2）。 */
	static long department(HttpSession admin, String name) throws Exception {
		// Static so RoleAndPermissionTest can reuse it; binds the administrator session first so
		// createGroup runs under it.
		request(admin);
		Group g = new Group();
		g.setName(name);
		g.setMemberType(Group.MemberType.DEPARTMENT);
		return new GroupService().createGroup(1L, g).getId();
	}

	@Test
	public void usersJob() throws Exception {
		HttpSession admin = loginAsAdministrator();
		long sales = department(admin, "销售部");
		long it = department(admin, "技术部");
		long alice = insertPrincipal("alice", sales);

		request(admin);
		assertEquals(1L, service.getPrincipalCount(sales));
		request(admin);
		List<Principal> list = service.getPrincipals(sales, 0, 10);
		assertEquals(1, list.size());
		assertEquals("alice", list.get(0).getLoginId());
		// Listed principals come back with an empty password.
		assertEquals("", list.get(0).getPassword());

		// 许可证上限：种子已有 5 个用户，新建总被拒绝，也不写入。
		Principal bob = new Principal();
		bob.setLoginId("bob");
		bob.setPassword("bob");
		request(admin);
		try {
			service.createPrincipal(bob, sales, 1L);
			fail("licence cap");
		} catch (Exception e) {
			assertEquals("用户数已达到授权上限。", e.getMessage());
		}
		// The refused creation leaves no row behind.
		assertEquals(0L, sqlValue("select count(*) from SCRT_Principal where LoginId_TX = ?", "bob"));

		Principal changed = new Principal();
		changed.setId(alice);
		// The login id may carry a domain suffix, but only 'alice2' is stored.
		changed.setLoginId("alice2@root");
		changed.setName("爱丽丝");
		request(admin);
		// 返回的是 em.getReference 的代理：客户端收到的是 Principal 本身及新值
		Principal sent = amf(service.modifyPrincipal(changed));
		assertEquals(Principal.class, sent.getClass());
		assertEquals("爱丽丝", sent.getName());
		assertEquals("alice2|爱丽丝", sqlValue("select concat(LoginId_TX, '|', Name_TX) from SCRT_Principal where id = ?", alice));
		request(admin);
		// Four lookups: by name and domain name, by name and domain id, by full login name, and by
		// the id given as a string.
		assertEquals(alice, service.findPrincipal("alice2", "root").getId());
		request(admin);
		assertEquals(alice, service.findPrincipal("alice2", 1L).getId());
		request(admin);
		assertEquals(alice, service.getPrincipal("alice2@root").getId());
		request(admin);
		assertEquals("alice2", service.getPrincipal("" + alice).getLoginId());

		request(admin);
		service.changeGroup(alice, it);
		assertEquals(it, sqlValue("select Group_ID from SCRT_Principal where id = ?", alice));
		// 成员类型不符的组（菜单组）拒绝。
		request(admin);
		try {
			service.changeGroup(alice, 3L);
			fail("menu group");
		} catch (BusinessException e) {
			assertEquals("Principal.GroupNotMatch", e.getCode());
		}

		request(admin);
		service.removePrincipal(alice);
		// Removal keeps the row, setting State_NR to 2 and Group_ID to 17. findPrincipal then
		// returns null and the old group counts no members.
		assertEquals("2|17", sqlValue("select concat(State_NR, '|', Group_ID) from SCRT_Principal where id = ?", alice));
		request(admin);
		assertNull(service.findPrincipal("alice2", 1L));
		request(admin);
		assertEquals(0L, service.getPrincipalCount(it));
	}

	@Test
	public void passwordsJob() throws Exception {
		HttpSession admin = loginAsAdministrator();
		long carol = insertPrincipal("carol", department(admin, "财务部"));

		// 本人修改：原密码必须正确；两者都可以 ${Base64(XXTEA)} 形式传送。
		HttpSession own = login("carol", "carol");
		request(own);
		try {
			// A wrong old password gives PasswordError.
			service.changePassword(carol, "wrong", "s3cret");
			fail("old password");
		} catch (BusinessException e) {
			assertEquals("Principal.PasswordError", e.getCode());
		}
		request(own);
		service.changePassword(carol, transport("carol", "PWD_KEY_PLACEHOLDER"), transport("s3cret", "PWD_KEY_PLACEHOLDER"));
		// The new password is stored as its SHA-1 encoding, the default encoder, and logging in
		// with it works.
		assertEquals(Password.encode("s3cret", "SHA-1"), sqlValue("select Password_TX from SCRT_Principal where id = ?", carol));
		login("carol", "s3cret");

		// 管理员设置密码，按系统属性 password.encryptor 编码；DES 可解密，登入照常。
		Environment.instance().setSystemProperty("password.encryptor", "DES");
		try {
			request(admin);
			service.setPassword(carol, "p2");
			String stored = (String) sqlValue("select Password_TX from SCRT_Principal where id = ?", carol);
			assertEquals("p2", Password.decode(stored));
			login("carol", "p2");
		} finally {
			Environment.instance().setSystemProperty("password.encryptor", "SHA-1");
		}
	}

	@Test
	public void encryptors() throws Exception {
		// SHA-1（默认）：与种子中的 administrator 密码一致，不可解密。
		assertTrue(Password.isEqual((String) sqlValue("select Password_TX from SCRT_Principal where id = 1"), ADMIN_PASSWORD));
		try {
			Password.decode("D0A5FEC832A1855B8EE7277EB83B466CA7D31D24");
			fail("SHA-1 cannot be decoded");
		} catch (Exception e) {
			assertEquals("当前密码无法解密。", e.getMessage());
		}
		// DES and 3DES must round-trip: encode, decode and isEqual agree both when the encoder is
		// passed explicitly and when decode reads it from password.encryptor.
		for (String encryptor : new String[] { "DES", "3DES" }) {
			String cipher = Password.encode("密码1", encryptor);
			assertEquals("密码1", Password.decode(cipher, encryptor));
			assertTrue(Password.isEqual(cipher, "密码1", encryptor));
			Environment.instance().setSystemProperty("password.encryptor", encryptor); // 按系统属性解密
			try {
				assertEquals("密码1", Password.decode(cipher));
			} finally {
				Environment.instance().setSystemProperty("password.encryptor", "SHA-1");
			}
		}

		// RSA 与 SHA1WithRSA 使用系统属性中的 Base64 密钥；同一密码两次编码结果相同，才能比较。
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		// The keys go into the properties as Base64 of getEncoded(), which is X.509 for the public
		// key and PKCS#8 for the private key.
		gen.initialize(1024);
		KeyPair pair = gen.generateKeyPair();
		Environment.instance().setSystemProperty("password.rsa.public_key", Base64.getEncoder().encodeToString(pair.getPublic().getEncoded()));
		Environment.instance().setSystemProperty("password.rsa.private_key", Base64.getEncoder().encodeToString(pair.getPrivate().getEncoded()));
		String rsa = Password.encode("pw", "RSA");
		assertTrue(Password.isEqual(rsa, "pw", "RSA"));
		// Raw RSA decryption returns a key-sized block with leading zero bytes. Both sides are
		// therefore compared as unsigned BigIntegers, which shows the hex output is 'pw' encrypted
		// with no padding added.
		Cipher c = Cipher.getInstance("RSA/ECB/NoPadding");
		c.init(Cipher.DECRYPT_MODE, pair.getPrivate());
		assertEquals(new BigInteger(1, "pw".getBytes()), new BigInteger(1, c.doFinal(HexFormat.of().parseHex(rsa))));
		// SHA1WithRSA output is a hex signature over the bytes of 'pw' that verifies with the
		// public key.
		String signed = Password.encode("pw", "SHA1WithRSA");
		assertTrue(Password.isEqual(signed, "pw", "SHA1WithRSA"));
		Signature verify = Signature.getInstance("SHA1withRSA");
		verify.initVerify(pair.getPublic());
		verify.update("pw".getBytes());
		assertTrue(verify.verify(HexFormat.of().parseHex(signed)));
	}

	@Test
	public void rolesOfUserJob() throws Exception {
		HttpSession admin = loginAsAdministrator();
		long dept = department(admin, "市场部");
		long dave = insertPrincipal("dave", dept);
		// sys is created with system permission 2, the kind of role the later calls refuse to give
		// a user.
		long r1 = role(admin, "市场专员", dept, 0), r2 = role(admin, "市场经理", dept, 0), sys = role(admin, "系统", dept, 2);

		request(admin);
		// setRoles replaces the whole set. roles(...) sorts the ids, matching expected lists that
		// name r1 first.
		service.setRoles(dave, new ArrayList<Long>(Arrays.asList(r1, r2)));
		assertEquals(Arrays.asList(r1, r2), roles(admin, dave));
		// 经 AMF 传来的编号是 Integer 或 Double
		request(admin);
		service.setRoles(dave, amf(Arrays.asList((int) r1, r2)));
		assertEquals(Arrays.asList(r1, r2), roles(admin, dave));
		request(admin);
		service.removeRole(dave, r1);
		assertEquals(Arrays.asList(r2), roles(admin, dave));
		request(admin);
		service.appendRole(dave, r1);
		assertEquals(Arrays.asList(r1, r2), roles(admin, dave));
		request(admin);
		service.setRoles(dave, new ArrayList<Long>(Arrays.asList(r2)));
		// After setting only r2, the link row read for dave holds r2.
		assertEquals(r2, sqlValue("select Role_ID from SCRT_PrincipalRole where Principal_ID = ?", dave));

		// 系统角色（只读）不能加入，也不能经 setRoles 加入。
		request(admin);
		try {
			service.appendRole(dave, sys);
			fail("system role");
		} catch (BusinessException e) {
			assertEquals("Role.NoPermission", e.getCode());
		}
		request(admin);
		try {
			service.setRoles(dave, new ArrayList<Long>(Arrays.asList(r2, sys)));
			fail("system role");
		} catch (BusinessException e) {
			assertEquals("Role.NoPermission", e.getCode());
		}
		// The refused setRoles leaves the earlier set unchanged.
		assertEquals(Arrays.asList(r2), roles(admin, dave));
	}

	/**
	 * Binds the given session and creates a role in the group with the given system permission,
	 * returning its id.
	 */
	static long role(HttpSession admin, String name, long groupId, int systemPermission) throws Exception {
		request(admin);
		Role r = new Role();
		r.setName(name);
		r.setSystemPermission(systemPermission);
		return new RoleService().createRole(r, groupId).getId();
	}

	/**
	 * Sorted so that comparisons do not depend on the order getRoles returns.
	 */
	private List<Long> roles(HttpSession session, long principalId) throws Exception {
		request(session);
		List<Long> ids = new ArrayList<Long>();
		for (Role r : service.getRoles(principalId)) {
			ids.add(r.getId());
		}
		Collections.sort(ids);
		return ids;
	}
}
