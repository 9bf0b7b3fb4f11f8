CREATE TABLE IF NOT EXISTS mactiviti_process_model (
  id int NOT NULL AUTO_INCREMENT,
  pd_name varchar(255) DEFAULT NULL COMMENT '模型名称',
  pd_table varchar(255) DEFAULT NULL COMMENT '业务表',
  pd_model_xml longtext COMMENT '模型xml',
  pd_form longtext COMMENT '模型表单',
  pd_json text COMMENT '字段json',
  pd_config longtext COMMENT '模型配置',
  pd_temp_config longtext COMMENT '设计器保存的流程json',
  pd_type varchar(20) DEFAULT NULL COMMENT '模型类型',
  process_definition_id varchar(64) DEFAULT NULL COMMENT '流程定义编号',
  process_definition_key varchar(255) DEFAULT NULL COMMENT '流程定义key',
  create_by int DEFAULT NULL COMMENT '创建人',
  create_date datetime DEFAULT NULL COMMENT '创建时间',
  PRIMARY KEY (id)
) DEFAULT CHARSET=utf8mb4 COMMENT='流程模型';

CREATE TABLE IF NOT EXISTS mactiviti_process_model_data (
  id int NOT NULL AUTO_INCREMENT,
  pd_id int DEFAULT NULL COMMENT '流程模型编号',
  business_id varchar(64) DEFAULT NULL COMMENT '业务数据编号',
  process_instance_id varchar(64) DEFAULT NULL COMMENT '流程实例编号',
  process_definition_id varchar(64) DEFAULT NULL COMMENT '流程定义编号',
  process_title varchar(255) DEFAULT NULL COMMENT '流程标题',
  apply_user varchar(255) DEFAULT NULL COMMENT '申请人',
  create_by int DEFAULT NULL COMMENT '申请人编号',
  create_date datetime DEFAULT NULL COMMENT '申请时间',
  PRIMARY KEY (id)
) DEFAULT CHARSET=utf8mb4 COMMENT='审批数据';

INSERT INTO model (model_title, model_code, model_ismenu, model_datetime)
SELECT '审批管理', 'mactiviti', 1, now() FROM DUAL
WHERE NOT EXISTS (SELECT 1 FROM model WHERE model_title = '审批管理' AND model_ismenu = 1);
