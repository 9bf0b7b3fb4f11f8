-- 宿主平台的替身（stubs/）：宿主的表，启动时不存在则建
CREATE TABLE IF NOT EXISTS model (
  model_id int NOT NULL AUTO_INCREMENT,
  model_title varchar(150) DEFAULT NULL COMMENT '菜单标题',
  model_code varchar(255) DEFAULT NULL COMMENT '菜单编码',
  model_modelid int DEFAULT NULL COMMENT '父菜单编号',
  model_url varchar(255) DEFAULT NULL COMMENT '链接或权限标识',
  model_ismenu int DEFAULT NULL COMMENT '是否为菜单',
  model_datetime datetime DEFAULT NULL,
  PRIMARY KEY (model_id)
) DEFAULT CHARSET=utf8mb4 COMMENT='后台菜单项';

CREATE TABLE IF NOT EXISTS role_model (
  role_id int NOT NULL,
  model_id int NOT NULL,
  PRIMARY KEY (role_id, model_id)
) DEFAULT CHARSET=utf8mb4 COMMENT='角色授权';

CREATE TABLE IF NOT EXISTS people (
  people_id int NOT NULL AUTO_INCREMENT,
  people_name varchar(50) DEFAULT NULL,
  people_password varchar(255) DEFAULT NULL,
  people_mail varchar(120) DEFAULT NULL,
  PRIMARY KEY (people_id)
) DEFAULT CHARSET=utf8mb4 COMMENT='会员';
