create table if not exists N_IMAGES (ID bigint primary key, SOURCE varchar(200), MIME_TYPE varchar(100),
  LAST_UPDATED timestamp, DOC_SIZE bigint, CONTENT blob);
create table if not exists N_MEDIA (ID bigint primary key, SOURCE varchar(200), MIME_TYPE varchar(100),
  LAST_UPDATED timestamp, DOC_SIZE bigint, CONTENT blob);
