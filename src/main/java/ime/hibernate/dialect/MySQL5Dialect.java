/*
 * Extends the stock MySQL 5 dialect so that JDBC CLOB and LONGVARCHAR columns map to Hibernate's
 * text type.
 */
package ime.hibernate.dialect;

import java.sql.Types;

import org.hibernate.Hibernate;

/**
 * MySQL数据库增加对text类型的支持。
 */
public class MySQL5Dialect extends org.hibernate.dialect.MySQL5Dialect 
{
	public MySQL5Dialect()
	{
		super();
		this.registerHibernateType(Types.CLOB, Hibernate.TEXT.getName());
		this.registerHibernateType(Types.LONGVARCHAR, Hibernate.TEXT.getName());
	}
}
