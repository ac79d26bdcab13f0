/*
 * Dictionary entries persisted to CORE_Dict, each a labelled string or number value belonging to
 * one Group that acts as its dictionary type and to one Domain. Ids come from SEQ_CORE_DICT_ID,
 * and dynamic updates write only changed columns. Both relations are lazily loaded and excluded
 * from Flex transfer, so clients receive only the scalar fields.
 */
package ime.core.entity;

import flex.messaging.annotations.FlexClass;
import flex.messaging.annotations.FlexField;
import flex.messaging.annotations.IAnnotatedProxy;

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

@Entity
@Table(name = "CORE_Dict")
@org.hibernate.annotations.Entity(dynamicUpdate=true)
@SequenceGenerator(name = "id_sequence", sequenceName = "SEQ_CORE_DICT_ID")
@FlexClass(classType=FlexClass.FlexClassType.RemoteObject)
public class Dictionary  implements IAnnotatedProxy{
	
	private long id;                 //主键
	private long orderNo;            //数字序列，保存排序
	private boolean enable;          //可用(是否启用同一组内的某一项)
	private String label;            //标签
	private String stringValue;      //字符型值
	private long numberValue;        //数值型值
	private Group dictionaryType;    //数据仅字典类型，实际存储的是字典类型group.id
	private Domain domain;           //域
	
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "id_sequence")
	public long getId() {
		return id;
	}
	
	public void setId(long id) {
		this.id = id;
	}
	
	@Column(name="Enable_YN",nullable=false)
	public boolean isEnable() {
		return enable;
	}
	
	public void setEnable(boolean enable) {
		this.enable = enable;
	}
	
	@Column(name="Label_TX",nullable=false,length=100)
	public String getLabel() {
		return label;
	}
	
	public void setLabel(String label) {
		
		this.label = label;
	}
	
	@Column(name="NumberVal_NR",nullable=true)
	public long getNumberValue() {
		return numberValue;
	}
	
	public void setNumberValue(long numberValue) {
		this.numberValue = numberValue;
	}
	
	@Column(name="OrderNo_NR",nullable=false)
	public long getOrderNo() {
		return orderNo;
	}
	
	public void setOrderNo(long orderNo) {
		this.orderNo = orderNo;
	}
	
	/**
	 * Blank or whitespace-only strings are returned as null: "  " yields null, while " a " is
	 * returned untrimmed. Because the mapping sits on this getter, blank values are also written
	 * to the column as null.
	 */
	@Column(name="StringVal_NR",nullable=true,length=255)
	public String getStringValue() {
		if(this.stringValue==null||this.stringValue.trim().length()<=0){
			return null;
		}
		return stringValue;
	}
	
	public void setStringValue(String stringValue) {
		this.stringValue = stringValue;
	}
	
	/**
	 * Lazy and excluded from Flex, so the group loads only when touched inside an open session.
	 * The join column is required, so an entry must have a type before it is saved.
	 */
	@ManyToOne(fetch=FetchType.LAZY)
	@JoinColumn(name="Group_ID", referencedColumnName = "id", nullable = false)
	@FlexField(fieldType=FlexField.FlexFieldType.Excluded)
	public Group getDictionaryType() {
		return dictionaryType;
	}
	
	public void setDictionaryType(Group dictionaryType) {
		this.dictionaryType = dictionaryType;
	}
	
	@ManyToOne(fetch=FetchType.LAZY)
	@JoinColumn(name="Domain_ID", referencedColumnName = "id", nullable = false)
	@FlexField(fieldType=FlexField.FlexFieldType.Excluded)
	public Domain getDomain() {
		return domain;
	}
	
	public void setDomain(Domain domain) {
		this.domain = domain;
	}
	
}
