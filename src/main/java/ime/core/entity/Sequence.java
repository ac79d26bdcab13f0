/*
 * Maps the CORE_Sequence table of counters. Each row is tied to a required sequence type, a
 * required domain and a type code, and holds the next number to issue and the time of the last
 * issue. Both links load lazily, and dynamicUpdate writes only the changed columns, so advancing a
 * counter touches just the counter and time columns.
 */
package ime.core.entity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

/**
 * 序列计数器：每个序列类型、类型码和域各一行。
 */
@Entity
@Table(name = "CORE_Sequence")
@org.hibernate.annotations.Entity(dynamicUpdate = true)
@SequenceGenerator(name = "id_sequence", sequenceName = "SEQ_CORE_SEQUENCE_ID")
public class Sequence {

	private long id;
	private SequenceType type;
	/**
	 * The column is NOT NULL, so the value saved must never be null.
	 */
	private String typecode;      //类型码，null 按空串存
	private Domain domain;
	private long nextSeq;         //下一个序号
	private Date lastTime;        //上次生成时间

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "id_sequence")
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	/**
	 * The SequenceType row is only loaded when its fields are read, which needs the owning session
	 * to still be open.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "SequenceType_ID", referencedColumnName = "id", nullable = false)
	public SequenceType getType() {
		return type;
	}

	public void setType(SequenceType type) {
		this.type = type;
	}

	@Column(name = "Typecode_TX", nullable = false, length = 100)
	public String getTypecode() {
		return typecode;
	}

	public void setTypecode(String typecode) {
		this.typecode = typecode;
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "Domain_ID", referencedColumnName = "id", nullable = false)
	public Domain getDomain() {
		return domain;
	}

	public void setDomain(Domain domain) {
		this.domain = domain;
	}

	@Column(name = "NextSeq_NR", nullable = false)
	public long getNextSeq() {
		return nextSeq;
	}

	public void setNextSeq(long nextSeq) {
		this.nextSeq = nextSeq;
	}

	/**
	 * Required, so a new row needs a time even before its first number is issued.
	 */
	@Column(name = "LastTime_DT", nullable = false)
	public Date getLastTime() {
		return lastTime;
	}

	public void setLastTime(Date lastTime) {
		this.lastTime = lastTime;
	}
}
