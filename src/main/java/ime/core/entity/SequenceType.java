/*
 * Describes a kind of number sequence persisted in CORE_SequenceType: a name and note, whether
 * numbers can be recycled, whether counting starts at zero, and a reset period taken from the
 * ResetPeriod codes. This class holds only these settings; nothing in it generates or resets
 * numbers.
 */
package ime.core.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

@Entity
@Table(name = "CORE_SequenceType")
@org.hibernate.annotations.Entity(dynamicUpdate=true)
@SequenceGenerator(name = "id_sequence", sequenceName = "SEQ_CORE_SEQUENCETYPE_ID")
public class SequenceType{
	
	private long id;
	private String name;
	private String note;
	private boolean recyclable;
	/**
	 * Defaults to ResetPeriod.nerver (0), and zeroStart to false, so a new instance is configured
	 * as never resetting and not starting at zero until set.
	 */
	private int resetPeriod=0;
	private boolean zeroStart=false;
	
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "id_sequence")
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	@Column(name = "Name_TX", nullable = false, length = 100)
	public String getName() {
		return name;
	}


	public void setName(String name) {
		this.name = name;
	}

	@Column(name = "Note_TX", nullable = true, length = 300)
	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	@Column(name = "ResetPeriod_NR", nullable = false)
	public int getResetPeriod() {
		return resetPeriod;
	}


	public void setResetPeriod(int resetPeriod) {
		this.resetPeriod = resetPeriod;
	}

	@Column(name = "ZeroStart_YN", nullable = false)
	public boolean isZeroStart() {
		return zeroStart;
	}


	public void setZeroStart(boolean zeroStart) {
		this.zeroStart = zeroStart;
	}

	@Column(name = "Recyclable_YN", nullable = false)
	public boolean isRecyclable() {
		return recyclable;
	}

	public void setRecyclable(boolean recyclable) {
		this.recyclable = recyclable;
	}

	/**
	 * Integer codes stored in ResetPeriod_NR; setResetPeriod accepts any int, not only these four.
	 */
	public static class ResetPeriod{
		public static final int nerver=0;//从不	
		public static final int year=1;//每年		
		public static final int month=2;//每月
		public static final int day=3;//每日
	}
	
}
