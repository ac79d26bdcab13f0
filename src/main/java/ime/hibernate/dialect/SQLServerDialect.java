/*
 * Extends the SQL Server dialect so that CLOB and LONGVARCHAR map to Hibernate text, BIGINT DDL is
 * bigint, varchar stays varchar up to 8000, and longer lengths become text.
 */
package ime.hibernate.dialect;

import java.sql.Types;

import org.hibernate.Hibernate;

/**
 * SQL Server数据库增加对text类型的支持，超长的varchar字段映射为text类型。
 */
public class SQLServerDialect extends org.hibernate.dialect.SQLServerDialect 
{
	public SQLServerDialect()
	{
		super();
		this.registerHibernateType(Types.CLOB, Hibernate.TEXT.getName());
		this.registerHibernateType(Types.LONGVARCHAR, Hibernate.TEXT.getName());
		this.registerColumnType(Types.BIGINT, "bigint");
		this.registerColumnType(Types.VARCHAR, 8000, "varchar($l)");
		this.registerColumnType(Types.VARCHAR, Integer.MAX_VALUE, "text");
	}
}
