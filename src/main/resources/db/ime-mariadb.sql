-- IME schema and seed for MariaDB (utf8mb4, InnoDB). Drops and recreates every table.
-- Loaded with `mysql ime < ime-mariadb.sql` or by splitting on ';' at line ends.
-- Seed passwords are SHA-1 (ime.security.Password default): administrator/admin, manager/manager, backuser/backuser; messenger and workflow cannot log in.
SET NAMES utf8mb4;

SET FOREIGN_KEY_CHECKS = 0;

DROP TABLE IF EXISTS SCRT_PrincipalRole;

DROP TABLE IF EXISTS SCRT_PagePermission;

DROP TABLE IF EXISTS SCRT_Permission;

DROP TABLE IF EXISTS SCRT_Role;

DROP TABLE IF EXISTS SCRT_Principal;

DROP TABLE IF EXISTS CORE_SoftwareServiceDetail;

DROP TABLE IF EXISTS CORE_RecycledSeqNo;

DROP TABLE IF EXISTS CORE_Sequence;

DROP TABLE IF EXISTS CORE_SequenceType;

DROP TABLE IF EXISTS CORE_QueryDefinition;

DROP TABLE IF EXISTS CORE_FormAttribute;

DROP TABLE IF EXISTS CORE_Dict;

DROP TABLE IF EXISTS CORE_DomainProperty;

DROP TABLE IF EXISTS CORE_Action;

DROP TABLE IF EXISTS CORE_Resource;

DROP TABLE IF EXISTS CORE_ResourceType;

DROP TABLE IF EXISTS CORE_Group;

DROP TABLE IF EXISTS CORE_Domain;

DROP TABLE IF EXISTS CORE_DomainCfg;

DROP TABLE IF EXISTS WF_Node;

DROP TABLE IF EXISTS WF_Task;

DROP TABLE IF EXISTS WF_ProcessDefinition;

CREATE TABLE CORE_DomainCfg (
	id bigint NOT NULL AUTO_INCREMENT,
	ConfigXML_CB longtext NOT NULL,
	PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE CORE_Domain (
	id bigint NOT NULL AUTO_INCREMENT,
	SystemPermission_NR int,
	Name_TX varchar(50) NOT NULL,
	Note_TX varchar(255),
	Uid_TX varchar(50) NOT NULL,
	State_NR int NOT NULL,
	Storage_TX varchar(255) NOT NULL,
	Parent_ID bigint,
	MainGroup_ID bigint,
	Admin_ID bigint,
	AdminRole_ID bigint,
	config_fk bigint,
	CreateTime_DT datetime NOT NULL,
	UpdateTime_DT datetime NOT NULL,
	PRIMARY KEY (id),
	UNIQUE KEY UK_Domain_Name (Name_TX),
	KEY IX_Domain_Parent (Parent_ID)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE CORE_Group (
	id bigint NOT NULL AUTO_INCREMENT,
	SystemPermission_NR int,
	Name_TX varchar(100) NOT NULL,
	Note_TX varchar(255),
	Parent_ID bigint,
	MemberType_NR int NOT NULL,
	HasChildren_YN bit(1) NOT NULL,
	PriValue_TX varchar(1024),
	Resource_ID bigint,
	Domain_ID bigint NOT NULL,
	Owner_ID bigint,
	CreateTime_DT datetime NOT NULL,
	UpdateTime_DT datetime NOT NULL,
	PRIMARY KEY (id),
	KEY IX_Group_Parent (Parent_ID),
	KEY IX_Group_Domain (Domain_ID)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE CORE_ResourceType (
	id bigint NOT NULL AUTO_INCREMENT,
	SystemPermission_NR int,
	Name_TX varchar(100) NOT NULL,
	Note_TX varchar(255),
	CreateTime_DT datetime NOT NULL,
	UpdateTime_DT datetime NOT NULL,
	PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE CORE_Action (
	id bigint NOT NULL AUTO_INCREMENT,
	Name_TX varchar(100) NOT NULL,
	Bit_NR int NOT NULL,
	ResourceType_ID bigint NOT NULL,
	PRIMARY KEY (id),
	KEY IX_Action_ResourceType (ResourceType_ID)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE CORE_Resource (
	id bigint NOT NULL AUTO_INCREMENT,
	SystemPermission_NR int,
	Name_TX varchar(255) NOT NULL,
	Note_TX varchar(255),
	PriValue_TX varchar(1024),
	ResourceType_ID bigint NOT NULL,
	Group_ID bigint,
	Domain_ID bigint NOT NULL,
	Owner_ID bigint,
	CreateTime_DT datetime NOT NULL,
	UpdateTime_DT datetime NOT NULL,
	PRIMARY KEY (id),
	KEY IX_Resource_Group (Group_ID),
	KEY IX_Resource_ResourceType (ResourceType_ID)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE CORE_DomainProperty (
	id bigint NOT NULL AUTO_INCREMENT,
	Domain_ID bigint NOT NULL,
	Name_TX varchar(255) NOT NULL,
	Value_TX varchar(2048),
	PRIMARY KEY (id),
	KEY IX_DomainProperty_Domain (Domain_ID)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE CORE_Dict (
	id bigint NOT NULL AUTO_INCREMENT,
	OrderNo_NR bigint NOT NULL,
	Enable_YN bit(1) NOT NULL,
	Label_TX varchar(100) NOT NULL,
	StringVal_NR varchar(255),
	NumberVal_NR bigint,
	Group_ID bigint NOT NULL,
	Domain_ID bigint NOT NULL,
	PRIMARY KEY (id),
	KEY IX_Dict_Group (Group_ID),
	KEY IX_Dict_Domain (Domain_ID)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE CORE_FormAttribute (
	id bigint NOT NULL AUTO_INCREMENT,
	Name_TX varchar(100) NOT NULL,
	Label_TX varchar(100),
	Type_NR int NOT NULL,
	Encrypt_YN bit(1) NOT NULL,
	DictType_TX varchar(255),
	Group_ID bigint NOT NULL,
	Domain_ID bigint NOT NULL,
	PRIMARY KEY (id),
	KEY IX_FormAttribute_Group (Group_ID),
	KEY IX_FormAttribute_Domain (Domain_ID)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE CORE_QueryDefinition (
	id bigint NOT NULL AUTO_INCREMENT,
	Uid_TX varchar(100) NOT NULL,
	Name_TX varchar(255),
	DefinitionXML_CB longtext,
	CreateTime_DT datetime NOT NULL,
	UpdateTime_DT datetime NOT NULL,
	PRIMARY KEY (id),
	KEY IX_QueryDefinition_Uid (Uid_TX)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE CORE_SequenceType (
	id bigint NOT NULL AUTO_INCREMENT,
	Name_TX varchar(100) NOT NULL,
	Note_TX varchar(300),
	Recyclable_YN bit(1) NOT NULL,
	ResetPeriod_NR int NOT NULL,
	ZeroStart_YN bit(1) NOT NULL,
	PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE CORE_Sequence (
	id bigint NOT NULL AUTO_INCREMENT,
	SequenceType_ID bigint NOT NULL,
	Typecode_TX varchar(100) NOT NULL,
	Domain_ID bigint NOT NULL,
	NextSeq_NR bigint NOT NULL,
	LastTime_DT datetime NOT NULL,
	PRIMARY KEY (id),
	KEY IX_Sequence_Type (SequenceType_ID, Domain_ID)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE CORE_RecycledSeqNo (
	id bigint NOT NULL AUTO_INCREMENT,
	TypeId_NR bigint NOT NULL,
	SeqNo_NR bigint NOT NULL,
	Timecode_NR bigint NOT NULL,
	Sequence_ID bigint NOT NULL,
	Domain_ID bigint NOT NULL,
	PRIMARY KEY (id),
	KEY IX_RecycledSeqNo_Sequence (Sequence_ID)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE CORE_SoftwareServiceDetail (
	id bigint NOT NULL AUTO_INCREMENT,
	Operation_ID bigint,
	Menu_ID bigint,
	MenuGroupRes_ID bigint,
	PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE SCRT_Principal (
	id bigint NOT NULL AUTO_INCREMENT,
	SystemPermission_NR int,
	LoginId_TX varchar(100) NOT NULL,
	Name_TX varchar(100),
	Note_TX varchar(255),
	Uid_TX varchar(50),
	Password_TX varchar(1024),
	State_NR int NOT NULL,
	Group_ID bigint,
	Domain_ID bigint NOT NULL,
	CreateTime_DT datetime NOT NULL,
	UpdateTime_DT datetime NOT NULL,
	PRIMARY KEY (id),
	KEY IX_Principal_Login (LoginId_TX, Domain_ID),
	KEY IX_Principal_Group (Group_ID)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE SCRT_Role (
	id bigint NOT NULL AUTO_INCREMENT,
	SystemPermission_NR int,
	Name_TX varchar(100) NOT NULL,
	Note_TX varchar(255),
	Uid_TX varchar(50),
	Group_ID bigint,
	Domain_ID bigint NOT NULL,
	CreateTime_DT datetime NOT NULL,
	UpdateTime_DT datetime NOT NULL,
	PRIMARY KEY (id),
	KEY IX_Role_Group (Group_ID),
	KEY IX_Role_Domain (Domain_ID)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE SCRT_PrincipalRole (
	Principal_ID bigint NOT NULL,
	Role_ID bigint NOT NULL,
	PRIMARY KEY (Principal_ID, Role_ID),
	KEY IX_PrincipalRole_Role (Role_ID)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE SCRT_Permission (
	id bigint NOT NULL AUTO_INCREMENT,
	Role_ID bigint NOT NULL,
	Resource_ID bigint NOT NULL,
	Action_ID bigint NOT NULL,
	Access_TX varchar(1) NOT NULL,
	PRIMARY KEY (id),
	KEY IX_Permission_Resource (Resource_ID),
	KEY IX_Permission_Role (Role_ID)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE SCRT_PagePermission (
	id bigint NOT NULL AUTO_INCREMENT,
	CtrlPT_TX varchar(1024) NOT NULL,
	Group_ID bigint NOT NULL,
	Role_ID bigint NOT NULL,
	PRIMARY KEY (id),
	KEY IX_PagePermission_Role (Role_ID, Group_ID)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE WF_ProcessDefinition (
	id bigint NOT NULL AUTO_INCREMENT,
	Name_TX varchar(255) NOT NULL,
	PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE WF_Task (
	id bigint NOT NULL AUTO_INCREMENT,
	Name_TX varchar(255) NOT NULL,
	State_NR int NOT NULL,
	ProcessDefinition_ID bigint NOT NULL,
	PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE WF_Node (
	id bigint NOT NULL AUTO_INCREMENT,
	Name_TX varchar(100),
	Role_ID bigint,
	PRIMARY KEY (id),
	KEY IX_Node_Role (Role_ID)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

INSERT INTO CORE_ResourceType (id, SystemPermission_NR, Name_TX, Note_TX, CreateTime_DT, UpdateTime_DT) VALUES
(1, 2, '组权限', '组的访问权限', NOW(), NOW()),
(2, 2, '菜单', '菜单项', NOW(), NOW()),
(3, 2, '服务操作', '服务的执行权限', NOW(), NOW()),
(5, 2, '表单', '表单的访问权限', NOW(), NOW());

INSERT INTO CORE_Action (id, Name_TX, Bit_NR, ResourceType_ID) VALUES
(1, '显示', 0, 1),
(2, '使用', 1, 1),
(3, '使用', 0, 2),
(4, '显示', 1, 2),
(5, '执行', 0, 3),
(6, '查看', 0, 5),
(7, '修改', 1, 5);

INSERT INTO CORE_DomainCfg (id, ConfigXML_CB) VALUES
(1, '<config></config>');

INSERT INTO CORE_Domain (id, SystemPermission_NR, Name_TX, Note_TX, Uid_TX, State_NR, Storage_TX, Parent_ID, MainGroup_ID, Admin_ID, AdminRole_ID, config_fk, CreateTime_DT, UpdateTime_DT) VALUES
(1, 2, 'root', '根域', '00000000-0000-0000-0000-000000000001', 0, 'rootdm', NULL, 1, 1, NULL, 1, NOW(), NOW());

INSERT INTO CORE_Group (id, SystemPermission_NR, Name_TX, Note_TX, Parent_ID, MemberType_NR, HasChildren_YN, PriValue_TX, Resource_ID, Domain_ID, Owner_ID, CreateTime_DT, UpdateTime_DT) VALUES
(1, 3, 'root', '根域', NULL, 0, 1, NULL, 1, 1, 1, NOW(), NOW()),
(2, 1, '系统组', '系统保留组，存放各组的组权限资源', 1, 1, 0, NULL, 2, 1, 1, NOW(), NOW()),
(3, 3, '菜单', '菜单根', 1, 3, 0, NULL, 3, 1, 1, NOW(), NOW()),
(4, 3, '根文档组', '根文档组', 1, 0, 0, NULL, 4, 1, 1, NOW(), NOW()),
(5, 3, '子域组', '子域的主组在此组下', 1, 0, 0, NULL, 5, 1, 1, NOW(), NOW()),
(6, 2, '服务操作', '服务操作资源', 1, 4, 0, NULL, 6, 1, 1, NOW(), NOW()),
(7, 3, '字典', '字典类型', 1, 5, 0, NULL, 7, 1, 1, NOW(), NOW()),
(8, 3, '表单定义', '表单定义', 1, 6, 0, NULL, 8, 1, 1, NOW(), NOW()),
(12, 1, '域管理员', '各域的管理员及管理角色', 1, 2, 0, NULL, 12, 1, 1, NOW(), NOW()),
(16, 3, '应用程序', '应用程序', 1, 0, 0, NULL, 16, 1, 1, NOW(), NOW()),
(17, 1, '回收站', '删除的用户与域', 1, 0, 0, NULL, 17, 1, 1, NOW(), NOW());

INSERT INTO CORE_Resource (id, SystemPermission_NR, Name_TX, Note_TX, PriValue_TX, ResourceType_ID, Group_ID, Domain_ID, Owner_ID, CreateTime_DT, UpdateTime_DT) VALUES
(1, 0, '组权限:root', NULL, NULL, 1, 2, 1, 1, NOW(), NOW()),
(2, 0, '组权限:系统组', NULL, NULL, 1, 2, 1, 1, NOW(), NOW()),
(3, 0, '组权限:菜单', NULL, 'menu group', 1, 2, 1, 1, NOW(), NOW()),
(4, 0, '组权限:根文档组', NULL, NULL, 1, 2, 1, 1, NOW(), NOW()),
(5, 0, '组权限:子域组', NULL, NULL, 1, 2, 1, 1, NOW(), NOW()),
(6, 0, '组权限:服务操作', NULL, NULL, 1, 2, 1, 1, NOW(), NOW()),
(7, 0, '组权限:字典', NULL, NULL, 1, 2, 1, 1, NOW(), NOW()),
(8, 0, '组权限:表单定义', NULL, NULL, 1, 2, 1, 1, NOW(), NOW()),
(12, 0, '组权限:域管理员', NULL, NULL, 1, 2, 1, 1, NOW(), NOW()),
(16, 0, '组权限:应用程序', NULL, NULL, 1, 2, 1, 1, NOW(), NOW()),
(17, 0, '组权限:回收站', NULL, NULL, 1, 2, 1, 1, NOW(), NOW()),
(101, 2, 'AppWorkshop.edit', '应用工作台编辑', NULL, 3, 6, 1, 1, NOW(), NOW()),
(102, 2, 'Dictionary.setValue', '设置字典值', NULL, 3, 6, 1, 1, NOW(), NOW()),
(103, 2, 'Document.manage', '文档管理', NULL, 3, 6, 1, 1, NOW(), NOW()),
(104, 2, 'Domain.create', '创建域', NULL, 3, 6, 1, 1, NOW(), NOW()),
(105, 2, 'Domain.modify', '修改域', NULL, 3, 6, 1, 1, NOW(), NOW()),
(106, 2, 'Domain.remove', '删除域', NULL, 3, 6, 1, 1, NOW(), NOW()),
(107, 2, 'FormDefinition.createAttribute', '创建表单属性', NULL, 3, 6, 1, 1, NOW(), NOW()),
(108, 2, 'FormDefinition.modifyAttribute', '修改表单属性', NULL, 3, 6, 1, 1, NOW(), NOW()),
(109, 2, 'FormDefinition.removeAttribute', '删除表单属性', NULL, 3, 6, 1, 1, NOW(), NOW()),
(110, 2, 'FormDefinition.setEncrypt', '设置表单属性加密', NULL, 3, 6, 1, 1, NOW(), NOW()),
(111, 2, 'Group.create', '创建组', NULL, 3, 6, 1, 1, NOW(), NOW()),
(112, 2, 'Group.modify', '修改组', NULL, 3, 6, 1, 1, NOW(), NOW()),
(113, 2, 'Group.remove', '删除组', NULL, 3, 6, 1, 1, NOW(), NOW()),
(114, 2, 'Group.removeTree', '删除组树', NULL, 3, 6, 1, 1, NOW(), NOW()),
(115, 2, 'Permission.set', '设置权限', NULL, 3, 6, 1, 1, NOW(), NOW()),
(116, 2, 'Principal.changePassword', '修改用户密码', NULL, 3, 6, 1, 1, NOW(), NOW()),
(117, 2, 'Principal.create', '创建用户', NULL, 3, 6, 1, 1, NOW(), NOW()),
(118, 2, 'Principal.modify', '修改用户', NULL, 3, 6, 1, 1, NOW(), NOW()),
(119, 2, 'Principal.remove', '删除用户', NULL, 3, 6, 1, 1, NOW(), NOW()),
(120, 2, 'Principal.setPassword', '设置用户密码', NULL, 3, 6, 1, 1, NOW(), NOW()),
(121, 2, 'Resource.create', '创建资源', NULL, 3, 6, 1, 1, NOW(), NOW()),
(122, 2, 'Resource.modify', '修改资源', NULL, 3, 6, 1, 1, NOW(), NOW()),
(123, 2, 'Resource.remove', '删除资源', NULL, 3, 6, 1, 1, NOW(), NOW()),
(124, 2, 'ResourceType.create', '创建资源类型', NULL, 3, 6, 1, 1, NOW(), NOW()),
(125, 2, 'ResourceType.modify', '修改资源类型', NULL, 3, 6, 1, 1, NOW(), NOW()),
(126, 2, 'ResourceType.remove', '删除资源类型', NULL, 3, 6, 1, 1, NOW(), NOW()),
(127, 2, 'Role.create', '创建角色', NULL, 3, 6, 1, 1, NOW(), NOW()),
(128, 2, 'Role.list', '查看角色', NULL, 3, 6, 1, 1, NOW(), NOW()),
(129, 2, 'Role.modify', '修改角色', NULL, 3, 6, 1, 1, NOW(), NOW()),
(130, 2, 'Role.remove', '删除角色', NULL, 3, 6, 1, 1, NOW(), NOW());

INSERT INTO SCRT_Principal (id, SystemPermission_NR, LoginId_TX, Name_TX, Note_TX, Uid_TX, Password_TX, State_NR, Group_ID, Domain_ID, CreateTime_DT, UpdateTime_DT) VALUES
(1, 1, 'administrator', '系统管理员', NULL, '00000000-0000-0000-0001-000000000001', 'D033E22AE348AEB5660FC2140AEC35850C4DA997', 0, 12, 1, NOW(), NOW()),
(2, 1, 'manager', '配置管理员', NULL, '00000000-0000-0000-0001-000000000002', '1A8565A9DC72048BA03B4156BE3E569F22771F23', 0, 12, 1, NOW(), NOW()),
(3, 1, 'messenger', '消息服务', NULL, '00000000-0000-0000-0001-000000000003', '!', 0, 12, 1, NOW(), NOW()),
(4, 1, 'workflow', '工作流服务', NULL, '00000000-0000-0000-0001-000000000004', '!', 0, 12, 1, NOW(), NOW()),
(5, 1, 'backuser', '后台用户', NULL, '00000000-0000-0000-0001-000000000005', 'CE1610096134B80565BFEFE284A98464DAF504A6', 0, 12, 1, NOW(), NOW());

SET FOREIGN_KEY_CHECKS = 1;

-- Indexes named as the foreign keys of the mappings. WorkshopService.publish runs Hibernate's SchemaUpdate over
-- the whole persistence unit; with MySQL it adds no foreign key for which an index of that name exists, so
-- publishing only creates the DYNA_ tables (adding the keys would wait forever on the metadata lock that the
-- publish transaction holds on CORE_SequenceType once it has made a sequence type).
ALTER TABLE CORE_Action ADD INDEX FKEE25BEF64BEB5DE3 (ResourceType_ID);
ALTER TABLE CORE_Dict ADD INDEX FK493E7C76D8B80303 (Domain_ID);
ALTER TABLE CORE_Dict ADD INDEX FK493E7C76451ED871 (Group_ID);
ALTER TABLE CORE_Domain ADD INDEX FKF3EA1584DDF1152A (MainGroup_ID);
ALTER TABLE CORE_Domain ADD INDEX FKF3EA15842D387D5D (Parent_ID);
ALTER TABLE CORE_Domain ADD INDEX FKF3EA1584F81E3CCF (Admin_ID);
ALTER TABLE CORE_Domain ADD INDEX FKF3EA158447B83175 (AdminRole_ID);
ALTER TABLE CORE_Domain ADD INDEX FKF3EA158433C8ED11 (config_fk);
ALTER TABLE CORE_DomainProperty ADD INDEX FK42F69379D8B80303 (Domain_ID);
ALTER TABLE CORE_FormAttribute ADD INDEX FKF7F54178D8B80303 (Domain_ID);
ALTER TABLE CORE_FormAttribute ADD INDEX FKF7F54178451ED871 (Group_ID);
ALTER TABLE CORE_Group ADD INDEX FKDEBF9DBFD8B80303 (Domain_ID);
ALTER TABLE CORE_Group ADD INDEX FKDEBF9DBF950362EB (Owner_ID);
ALTER TABLE CORE_Group ADD INDEX FKDEBF9DBFA2571266 (Parent_ID);
ALTER TABLE CORE_Group ADD INDEX FKDEBF9DBF76807883 (Resource_ID);
ALTER TABLE CORE_RecycledSeqNo ADD INDEX FKD2AB380FD8B80303 (Domain_ID);
ALTER TABLE CORE_RecycledSeqNo ADD INDEX FKD2AB380F61B0F7A3 (Sequence_ID);
ALTER TABLE CORE_Resource ADD INDEX FK4A14D4CED8B80303 (Domain_ID);
ALTER TABLE CORE_Resource ADD INDEX FK4A14D4CE451ED871 (Group_ID);
ALTER TABLE CORE_Resource ADD INDEX FK4A14D4CE4BEB5DE3 (ResourceType_ID);
ALTER TABLE CORE_Resource ADD INDEX FK4A14D4CE950362EB (Owner_ID);
ALTER TABLE CORE_Sequence ADD INDEX FKAED98881D8B80303 (Domain_ID);
ALTER TABLE CORE_Sequence ADD INDEX FKAED988811E874D03 (SequenceType_ID);
ALTER TABLE CORE_SoftwareServiceDetail ADD INDEX FK24864C3FEDAA6731 (MenuGroupRes_ID);
ALTER TABLE CORE_SoftwareServiceDetail ADD INDEX FK24864C3F1C943C8A (Operation_ID);
ALTER TABLE CORE_SoftwareServiceDetail ADD INDEX FK24864C3F65905992 (Menu_ID);
ALTER TABLE SCRT_PagePermission ADD INDEX FK76BE612B451ED871 (Group_ID);
ALTER TABLE SCRT_PagePermission ADD INDEX FK76BE612BBDFABBA4 (Role_ID);
ALTER TABLE SCRT_Permission ADD INDEX FKC44787BCB7DF35C3 (Action_ID);
ALTER TABLE SCRT_Permission ADD INDEX FKC44787BCBDFABBA4 (Role_ID);
ALTER TABLE SCRT_Permission ADD INDEX FKC44787BC76807883 (Resource_ID);
ALTER TABLE SCRT_Principal ADD INDEX FKABD63CA1D8B80303 (Domain_ID);
ALTER TABLE SCRT_Principal ADD INDEX FKABD63CA1451ED871 (Group_ID);
ALTER TABLE SCRT_PrincipalRole ADD INDEX FK275BF8B7BDFABBA4 (Role_ID);
ALTER TABLE SCRT_PrincipalRole ADD INDEX FK275BF8B76823AF90 (Principal_ID);
ALTER TABLE SCRT_Role ADD INDEX FKC8967823D8B80303 (Domain_ID);
ALTER TABLE SCRT_Role ADD INDEX FKC8967823451ED871 (Group_ID);
ALTER TABLE WF_Node ADD INDEX FK77113992BDFABBA4 (Role_ID);
ALTER TABLE WF_Task ADD INDEX FK7713C115CA54891D (ProcessDefinition_ID);
