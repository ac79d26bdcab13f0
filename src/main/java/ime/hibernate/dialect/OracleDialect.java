/*
 * Extends the Oracle 10g dialect so that CLOB and LONGVARCHAR map to Hibernate text and type codes
 * 100 and 101 map to float and double, and so that string column DDL depends on length.
 */
package ime.hibernate.dialect;

import java.sql.Types;

import org.hibernate.Hibernate;
import org.hibernate.dialect.Oracle10gDialect;

/**
 * Oracle数据库增加对text, float, double类型的支持。
 * varchar字段长度超过4000时使用CLOB类型。
 */
public class OracleDialect extends Oracle10gDialect 
{
	public static int BINARY_FLOAT = 100;
	public static int BINARY_DOUBLE = 101;
	
	public OracleDialect()
	{
		super();
		this.registerHibernateType(Types.CLOB, Hibernate.TEXT.getName());
		this.registerHibernateType(Types.LONGVARCHAR, Hibernate.TEXT.getName());
		this.registerHibernateType(BINARY_FLOAT, Hibernate.FLOAT.getName());
		this.registerHibernateType(BINARY_DOUBLE, Hibernate.DOUBLE.getName());
		// Lengths up to 4000 get varchar2 sized in characters; every longer length falls through
		// to the default clob registered on the next line.
		this.registerColumnType(Types.VARCHAR, 4000, "varchar2($l char)");
		this.registerColumnType(Types.VARCHAR, "clob");
	}
}
