create table if not exists P_PAGES (ID bigint primary key, CODE varchar(200) unique, BODY clob);
create table if not exists P_OBJECTS (ID bigint primary key, CODE varchar(200) unique, BODY clob);
create table if not exists P_MEDIA (ID bigint primary key, CODE varchar(200) unique, FILE_NAME varchar(200),
  MIME_TYPE varchar(100), LAST_UPDATED timestamp, DOC_SIZE bigint, CONTENT blob,
  NO_CHECKSUM boolean default false, AS_ATTACHMENT boolean default false);
create table if not exists P_ROLES (ID bigint primary key, NAME varchar(200) unique);
create table if not exists P_USERS (ID bigint primary key, LOGIN varchar(200) unique, PASSWORD_DATE timestamp);
