/*
 * JPA entity for a sequence number given back for reuse, stored in CORE_RecycledSeqNo. It records
 * the number, its sequence, its domain, the time-period marker and the type id as a plain column.
 * It has no Flex annotations.
 */
package ime.core.entity;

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
 * 回收的序号，等待下次生成时重用。
 */
@Entity
@Table(name = "CORE_RecycledSeqNo")
@org.hibernate.annotations.Entity(dynamicUpdate = true)
@SequenceGenerator(name = "id_sequence", sequenceName = "SEQ_CORE_RECYCLEDSEQNO_ID")
public class RecycledSequenceNo {

	private long id;
	/**
	 * 序列类型编号，普通列(非关联)，删除序列类型时按它清理。
	 */
	private long typeId;
	/**
	 * The number to hand out again; required.
	 */
	private long seqNo;
	private long timecode;        //回收时的时间段标记
	private Sequence sequence;
	private Domain domain;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "id_sequence")
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	@Column(name = "TypeId_NR", nullable = false)
	public long getTypeId() {
		return typeId;
	}

	public void setTypeId(long typeId) {
		this.typeId = typeId;
	}

	@Column(name = "SeqNo_NR", nullable = false)
	public long getSeqNo() {
		return seqNo;
	}

	public void setSeqNo(long seqNo) {
		this.seqNo = seqNo;
	}

	@Column(name = "Timecode_NR", nullable = false)
	public long getTimecode() {
		return timecode;
	}

	public void setTimecode(long timecode) {
		this.timecode = timecode;
	}

	/**
	 * Lazy and required, so each recycled number belongs to one sequence row.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "Sequence_ID", referencedColumnName = "id", nullable = false)
	public Sequence getSequence() {
		return sequence;
	}

	public void setSequence(Sequence sequence) {
		this.sequence = sequence;
	}

	/**
	 * Lazy and required, which keeps the recycled numbers of one domain apart from another's.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "Domain_ID", referencedColumnName = "id", nullable = false)
	public Domain getDomain() {
		return domain;
	}

	public void setDomain(Domain domain) {
		this.domain = domain;
	}
}
