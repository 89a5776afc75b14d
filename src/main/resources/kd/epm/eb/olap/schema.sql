-- The program's schema: the entities and tables the jobs read and write.
-- Conventions: entity x is table t_x, property p is column fp, id is fid, a reference p is column f<p>id
-- marked with a trailing "-- ref:<entity>" comment (the platform stand-in reads these marks).

-- platform helper: the model and the users.
-- The model: reporttype tells the edition (EB, NEWEB, BGMD; blank = BGMD).
CREATE TABLE IF NOT EXISTS t_epm_model (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT '' NOT NULL,
    fname VARCHAR(255) DEFAULT '',
    fdescription VARCHAR(510) DEFAULT '',
    freporttype VARCHAR(20) DEFAULT 'BGMD'
);

CREATE TABLE IF NOT EXISTS t_bos_user (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT '' NOT NULL,
    fname VARCHAR(255) DEFAULT ''
);

-- Parameters: fmodelid 0 = system parameter, otherwise a model parameter (ParamServiceHelper,
-- ParamQueryServiceHelper). Numbers used: BG041, BG_RULE_OUT_TIME, BG_CUSTOM_ATTRIBUTE_RELATION,
-- BCS_SERVICE_APPID.
CREATE TABLE IF NOT EXISTS t_eb_param (
    fid BIGINT NOT NULL PRIMARY KEY,
    fmodelid BIGINT NOT NULL DEFAULT 0, -- ref:epm_model
    fnumber VARCHAR(100) NOT NULL,
    fvalue VARCHAR(255)
);

-- One row per one-time update already done (UpdateRecordHelper).
CREATE TABLE IF NOT EXISTS t_eb_updaterecord (
    fid BIGINT NOT NULL PRIMARY KEY,
    fkey VARCHAR(200) NOT NULL,
    fupdatetime TIMESTAMP
);

-- Operation log (OperationLogUtil).
CREATE TABLE IF NOT EXISTS t_eb_operationlog (
    fid BIGINT NOT NULL PRIMARY KEY,
    fappnumber VARCHAR(50),
    fentitynumber VARCHAR(100),
    fopkey VARCHAR(100),
    fopnumber VARCHAR(100),
    fopname VARCHAR(255),
    fopdesc VARCHAR(500),
    fmodelid BIGINT DEFAULT 0, -- ref:epm_model
    fuserid BIGINT, -- ref:bos_user
    ftraceid VARCHAR(100),
    fcreatetime TIMESTAMP
);

-- Current values of template variables per model and process type (ReportVarUtil).
CREATE TABLE IF NOT EXISTS t_eb_reportvarvalue (
    fid BIGINT NOT NULL PRIMARY KEY,
    fmodelid BIGINT NOT NULL, -- ref:epm_model
    fprocesstype VARCHAR(10) NOT NULL,
    fdimnumber VARCHAR(100) NOT NULL,
    fvarnumber VARCHAR(100) NOT NULL,
    fmembernumber VARCHAR(100) NOT NULL
);

-- Period variables (TemplateVarCommonUtil.checkIsVar reads number and dimension.number).
-- Period variables named by a rule's period offsets.
CREATE TABLE IF NOT EXISTS t_eb_periodvariable (
    fid BIGINT NOT NULL PRIMARY KEY,
    fmodelid BIGINT, -- ref:epm_model
    fdimensionid BIGINT, -- ref:epm_dimension
    fnumber VARCHAR(100),
    fname VARCHAR(255),
    foffset INT
);

-- Dimensions of a model. membermodel: the member entity; issysdimension: a system dimension;
-- fieldmapped: column suffix of a user-defined dimension in fact side tables; nonenumber: the none member.
CREATE TABLE IF NOT EXISTS t_epm_dimension (
    fid BIGINT NOT NULL PRIMARY KEY,
    fmodelid BIGINT, -- ref:epm_model
    fnumber VARCHAR(100) DEFAULT '' NOT NULL,
    fname VARCHAR(255) DEFAULT '',
    fshortnumber VARCHAR(20) DEFAULT '',
    fmembermodel VARCHAR(100) DEFAULT '',
    ffieldmapped VARCHAR(100) DEFAULT '',
    fnonenumber VARCHAR(100) DEFAULT 'None',
    fissysdimension CHAR(1) DEFAULT '1',
    fdseq INT DEFAULT 0
);

-- Members of the dimensions kept in epm_entitymembertree.
CREATE TABLE IF NOT EXISTS t_epm_entitymembertree (
    fid BIGINT NOT NULL PRIMARY KEY,
    fmodelid BIGINT, -- ref:epm_model
    fdimensionid BIGINT, -- ref:epm_dimension
    fnumber VARCHAR(100) DEFAULT '' NOT NULL,
    fname VARCHAR(255) DEFAULT '',
    fsimplename VARCHAR(255) DEFAULT '',
    fshownumber VARCHAR(100) DEFAULT '',
    fparentid BIGINT DEFAULT 0, -- ref:epm_entitymembertree
    flongnumber VARCHAR(1000) DEFAULT '',
    flevel INT DEFAULT 1,
    fdseq INT DEFAULT 0,
    fseq INT DEFAULT 0,
    fisleaf CHAR(1) DEFAULT '1',
    faggoprt VARCHAR(10) DEFAULT '+',
    fstoragetype VARCHAR(10) DEFAULT '',
    fmembersource VARCHAR(10) DEFAULT '',
    fsource VARCHAR(10) DEFAULT '',
    fdescription VARCHAR(510) DEFAULT '',
    fstatus VARCHAR(10) DEFAULT 'C',
    fenable CHAR(1) DEFAULT '1',
    fdisable CHAR(1) DEFAULT '0',
    fdisablerid BIGINT DEFAULT 0, -- ref:bos_user
    fdisabledate TIMESTAMP,
    fcreatorid BIGINT DEFAULT 0, -- ref:bos_user
    fcreatetime TIMESTAMP,
    fmodifierid BIGINT DEFAULT 0, -- ref:bos_user
    fmodifytime TIMESTAMP,
    fmodifydate TIMESTAMP,
    fdatatype VARCHAR(10) DEFAULT '',
    fisagg CHAR(1) DEFAULT '1',
    fdatasetid BIGINT DEFAULT 0, -- ref:eb_dataset
    fstartdate TIMESTAMP,
    fenddate TIMESTAMP,
    faccounttype VARCHAR(10) DEFAULT '',
    fdrcrdirect VARCHAR(10) DEFAULT '',
    fcurrencyid BIGINT DEFAULT 0, -- ref:epm_currencymembertree
    fownerid BIGINT DEFAULT 0, -- ref:bos_user
    fexecutorid BIGINT DEFAULT 0, -- ref:bos_user
    fisinnerorg CHAR(1) DEFAULT '0',
    fisouterorg CHAR(1) DEFAULT '0',
    fmasterid BIGINT DEFAULT 0,
    foffsetsource VARCHAR(10) DEFAULT '',
    fmergernode CHAR(1) DEFAULT '0',
    fshowchildren CHAR(1) DEFAULT '1',
    fisoffsetentry CHAR(1) DEFAULT '0',
    fmetricdescription VARCHAR(510) DEFAULT '',
    fdatabytime CHAR(1) DEFAULT '0',
    fsyncstatus VARCHAR(10) DEFAULT '',
    fchange VARCHAR(10) DEFAULT '',
    fskip CHAR(1) DEFAULT '0',
    fistopoly CHAR(1) DEFAULT '0'
);

-- Custom property values set on members (entry propertyentry).
CREATE TABLE IF NOT EXISTS t_epm_entitymembertree_propertyentry (
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT, -- ref:epm_entitymembertree
    fseq INT DEFAULT 0,
    fpropertyvalueid BIGINT -- ref:eb_custompropertyvalue
);

-- Members of the dimensions kept in epm_accountmembertree.
CREATE TABLE IF NOT EXISTS t_epm_accountmembertree (
    fid BIGINT NOT NULL PRIMARY KEY,
    fmodelid BIGINT, -- ref:epm_model
    fdimensionid BIGINT, -- ref:epm_dimension
    fnumber VARCHAR(100) DEFAULT '' NOT NULL,
    fname VARCHAR(255) DEFAULT '',
    fsimplename VARCHAR(255) DEFAULT '',
    fshownumber VARCHAR(100) DEFAULT '',
    fparentid BIGINT DEFAULT 0, -- ref:epm_accountmembertree
    flongnumber VARCHAR(1000) DEFAULT '',
    flevel INT DEFAULT 1,
    fdseq INT DEFAULT 0,
    fseq INT DEFAULT 0,
    fisleaf CHAR(1) DEFAULT '1',
    faggoprt VARCHAR(10) DEFAULT '+',
    fstoragetype VARCHAR(10) DEFAULT '',
    fmembersource VARCHAR(10) DEFAULT '',
    fsource VARCHAR(10) DEFAULT '',
    fdescription VARCHAR(510) DEFAULT '',
    fstatus VARCHAR(10) DEFAULT 'C',
    fenable CHAR(1) DEFAULT '1',
    fdisable CHAR(1) DEFAULT '0',
    fdisablerid BIGINT DEFAULT 0, -- ref:bos_user
    fdisabledate TIMESTAMP,
    fcreatorid BIGINT DEFAULT 0, -- ref:bos_user
    fcreatetime TIMESTAMP,
    fmodifierid BIGINT DEFAULT 0, -- ref:bos_user
    fmodifytime TIMESTAMP,
    fmodifydate TIMESTAMP,
    fdatatype VARCHAR(10) DEFAULT '',
    fisagg CHAR(1) DEFAULT '1',
    fdatasetid BIGINT DEFAULT 0, -- ref:eb_dataset
    fstartdate TIMESTAMP,
    fenddate TIMESTAMP,
    faccounttype VARCHAR(10) DEFAULT '',
    fdrcrdirect VARCHAR(10) DEFAULT '',
    fcurrencyid BIGINT DEFAULT 0, -- ref:epm_currencymembertree
    fownerid BIGINT DEFAULT 0, -- ref:bos_user
    fexecutorid BIGINT DEFAULT 0, -- ref:bos_user
    fisinnerorg CHAR(1) DEFAULT '0',
    fisouterorg CHAR(1) DEFAULT '0',
    fmasterid BIGINT DEFAULT 0,
    foffsetsource VARCHAR(10) DEFAULT '',
    fmergernode CHAR(1) DEFAULT '0',
    fshowchildren CHAR(1) DEFAULT '1',
    fisoffsetentry CHAR(1) DEFAULT '0',
    fmetricdescription VARCHAR(510) DEFAULT '',
    fdatabytime CHAR(1) DEFAULT '0',
    fsyncstatus VARCHAR(10) DEFAULT '',
    fchange VARCHAR(10) DEFAULT '',
    fskip CHAR(1) DEFAULT '0',
    fistopoly CHAR(1) DEFAULT '0'
);

-- Custom property values set on members (entry propertyentry).
CREATE TABLE IF NOT EXISTS t_epm_accountmembertree_propertyentry (
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT, -- ref:epm_accountmembertree
    fseq INT DEFAULT 0,
    fpropertyvalueid BIGINT -- ref:eb_custompropertyvalue
);

-- Metrics of Account members (the entry entryentity of the member).
CREATE TABLE IF NOT EXISTS t_epm_accountmembertree_entryentity (
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT, -- ref:epm_accountmembertree
    fseq INT DEFAULT 0,
    fmetricid BIGINT, -- ref:epm_metricmembertree
    fdatabytime CHAR(1) DEFAULT '0',
    fskip CHAR(1) DEFAULT '0',
    fmetricdescription VARCHAR(510) DEFAULT '',
    fchange VARCHAR(10) DEFAULT '',
    fistopoly CHAR(1) DEFAULT '0'
);

-- Members of the dimensions kept in epm_periodmembertree.
CREATE TABLE IF NOT EXISTS t_epm_periodmembertree (
    fid BIGINT NOT NULL PRIMARY KEY,
    fmodelid BIGINT, -- ref:epm_model
    fdimensionid BIGINT, -- ref:epm_dimension
    fnumber VARCHAR(100) DEFAULT '' NOT NULL,
    fname VARCHAR(255) DEFAULT '',
    fsimplename VARCHAR(255) DEFAULT '',
    fshownumber VARCHAR(100) DEFAULT '',
    fparentid BIGINT DEFAULT 0, -- ref:epm_periodmembertree
    flongnumber VARCHAR(1000) DEFAULT '',
    flevel INT DEFAULT 1,
    fdseq INT DEFAULT 0,
    fseq INT DEFAULT 0,
    fisleaf CHAR(1) DEFAULT '1',
    faggoprt VARCHAR(10) DEFAULT '+',
    fstoragetype VARCHAR(10) DEFAULT '',
    fmembersource VARCHAR(10) DEFAULT '',
    fsource VARCHAR(10) DEFAULT '',
    fdescription VARCHAR(510) DEFAULT '',
    fstatus VARCHAR(10) DEFAULT 'C',
    fenable CHAR(1) DEFAULT '1',
    fdisable CHAR(1) DEFAULT '0',
    fdisablerid BIGINT DEFAULT 0, -- ref:bos_user
    fdisabledate TIMESTAMP,
    fcreatorid BIGINT DEFAULT 0, -- ref:bos_user
    fcreatetime TIMESTAMP,
    fmodifierid BIGINT DEFAULT 0, -- ref:bos_user
    fmodifytime TIMESTAMP,
    fmodifydate TIMESTAMP,
    fdatatype VARCHAR(10) DEFAULT '',
    fisagg CHAR(1) DEFAULT '1',
    fdatasetid BIGINT DEFAULT 0, -- ref:eb_dataset
    fstartdate TIMESTAMP,
    fenddate TIMESTAMP,
    faccounttype VARCHAR(10) DEFAULT '',
    fdrcrdirect VARCHAR(10) DEFAULT '',
    fcurrencyid BIGINT DEFAULT 0, -- ref:epm_currencymembertree
    fownerid BIGINT DEFAULT 0, -- ref:bos_user
    fexecutorid BIGINT DEFAULT 0, -- ref:bos_user
    fisinnerorg CHAR(1) DEFAULT '0',
    fisouterorg CHAR(1) DEFAULT '0',
    fmasterid BIGINT DEFAULT 0,
    foffsetsource VARCHAR(10) DEFAULT '',
    fmergernode CHAR(1) DEFAULT '0',
    fisoffsetentry CHAR(1) DEFAULT '0',
    fmetricdescription VARCHAR(510) DEFAULT '',
    fdatabytime CHAR(1) DEFAULT '0',
    fsyncstatus VARCHAR(10) DEFAULT '',
    fchange VARCHAR(10) DEFAULT '',
    fskip CHAR(1) DEFAULT '0',
    fistopoly CHAR(1) DEFAULT '0'
);

-- Members of the dimensions kept in epm_versionmembertree.
CREATE TABLE IF NOT EXISTS t_epm_versionmembertree (
    fid BIGINT NOT NULL PRIMARY KEY,
    fmodelid BIGINT, -- ref:epm_model
    fdimensionid BIGINT, -- ref:epm_dimension
    fnumber VARCHAR(100) DEFAULT '' NOT NULL,
    fname VARCHAR(255) DEFAULT '',
    fsimplename VARCHAR(255) DEFAULT '',
    fshownumber VARCHAR(100) DEFAULT '',
    fparentid BIGINT DEFAULT 0, -- ref:epm_versionmembertree
    flongnumber VARCHAR(1000) DEFAULT '',
    flevel INT DEFAULT 1,
    fdseq INT DEFAULT 0,
    fseq INT DEFAULT 0,
    fisleaf CHAR(1) DEFAULT '1',
    faggoprt VARCHAR(10) DEFAULT '+',
    fstoragetype VARCHAR(10) DEFAULT '',
    fmembersource VARCHAR(10) DEFAULT '',
    fsource VARCHAR(10) DEFAULT '',
    fdescription VARCHAR(510) DEFAULT '',
    fstatus VARCHAR(10) DEFAULT 'C',
    fenable CHAR(1) DEFAULT '1',
    fdisable CHAR(1) DEFAULT '0',
    fdisablerid BIGINT DEFAULT 0, -- ref:bos_user
    fdisabledate TIMESTAMP,
    fcreatorid BIGINT DEFAULT 0, -- ref:bos_user
    fcreatetime TIMESTAMP,
    fmodifierid BIGINT DEFAULT 0, -- ref:bos_user
    fmodifytime TIMESTAMP,
    fmodifydate TIMESTAMP,
    fdatatype VARCHAR(10) DEFAULT '',
    fisagg CHAR(1) DEFAULT '1',
    fdatasetid BIGINT DEFAULT 0, -- ref:eb_dataset
    fstartdate TIMESTAMP,
    fenddate TIMESTAMP,
    faccounttype VARCHAR(10) DEFAULT '',
    fdrcrdirect VARCHAR(10) DEFAULT '',
    fcurrencyid BIGINT DEFAULT 0, -- ref:epm_currencymembertree
    fownerid BIGINT DEFAULT 0, -- ref:bos_user
    fexecutorid BIGINT DEFAULT 0, -- ref:bos_user
    fisinnerorg CHAR(1) DEFAULT '0',
    fisouterorg CHAR(1) DEFAULT '0',
    fmasterid BIGINT DEFAULT 0,
    foffsetsource VARCHAR(10) DEFAULT '',
    fmergernode CHAR(1) DEFAULT '0',
    fisoffsetentry CHAR(1) DEFAULT '0',
    fmetricdescription VARCHAR(510) DEFAULT '',
    fdatabytime CHAR(1) DEFAULT '0',
    fsyncstatus VARCHAR(10) DEFAULT '',
    fchange VARCHAR(10) DEFAULT '',
    fskip CHAR(1) DEFAULT '0',
    fistopoly CHAR(1) DEFAULT '0'
);

-- Members of the dimensions kept in epm_currencymembertree.
CREATE TABLE IF NOT EXISTS t_epm_currencymembertree (
    fid BIGINT NOT NULL PRIMARY KEY,
    fmodelid BIGINT, -- ref:epm_model
    fdimensionid BIGINT, -- ref:epm_dimension
    fnumber VARCHAR(100) DEFAULT '' NOT NULL,
    fname VARCHAR(255) DEFAULT '',
    fsimplename VARCHAR(255) DEFAULT '',
    fshownumber VARCHAR(100) DEFAULT '',
    fparentid BIGINT DEFAULT 0, -- ref:epm_currencymembertree
    flongnumber VARCHAR(1000) DEFAULT '',
    flevel INT DEFAULT 1,
    fdseq INT DEFAULT 0,
    fseq INT DEFAULT 0,
    fisleaf CHAR(1) DEFAULT '1',
    faggoprt VARCHAR(10) DEFAULT '+',
    fstoragetype VARCHAR(10) DEFAULT '',
    fmembersource VARCHAR(10) DEFAULT '',
    fsource VARCHAR(10) DEFAULT '',
    fdescription VARCHAR(510) DEFAULT '',
    fstatus VARCHAR(10) DEFAULT 'C',
    fenable CHAR(1) DEFAULT '1',
    fdisable CHAR(1) DEFAULT '0',
    fdisablerid BIGINT DEFAULT 0, -- ref:bos_user
    fdisabledate TIMESTAMP,
    fcreatorid BIGINT DEFAULT 0, -- ref:bos_user
    fcreatetime TIMESTAMP,
    fmodifierid BIGINT DEFAULT 0, -- ref:bos_user
    fmodifytime TIMESTAMP,
    fmodifydate TIMESTAMP,
    fdatatype VARCHAR(10) DEFAULT '',
    fisagg CHAR(1) DEFAULT '1',
    fdatasetid BIGINT DEFAULT 0, -- ref:eb_dataset
    fstartdate TIMESTAMP,
    fenddate TIMESTAMP,
    faccounttype VARCHAR(10) DEFAULT '',
    fdrcrdirect VARCHAR(10) DEFAULT '',
    fcurrencyid BIGINT DEFAULT 0, -- ref:epm_currencymembertree
    fownerid BIGINT DEFAULT 0, -- ref:bos_user
    fexecutorid BIGINT DEFAULT 0, -- ref:bos_user
    fisinnerorg CHAR(1) DEFAULT '0',
    fisouterorg CHAR(1) DEFAULT '0',
    fmasterid BIGINT DEFAULT 0,
    foffsetsource VARCHAR(10) DEFAULT '',
    fmergernode CHAR(1) DEFAULT '0',
    fisoffsetentry CHAR(1) DEFAULT '0',
    fmetricdescription VARCHAR(510) DEFAULT '',
    fdatabytime CHAR(1) DEFAULT '0',
    fsyncstatus VARCHAR(10) DEFAULT '',
    fchange VARCHAR(10) DEFAULT '',
    fskip CHAR(1) DEFAULT '0',
    fistopoly CHAR(1) DEFAULT '0'
);

-- Members of the dimensions kept in epm_metricmembertree.
CREATE TABLE IF NOT EXISTS t_epm_metricmembertree (
    fid BIGINT NOT NULL PRIMARY KEY,
    fmodelid BIGINT, -- ref:epm_model
    fdimensionid BIGINT, -- ref:epm_dimension
    fnumber VARCHAR(100) DEFAULT '' NOT NULL,
    fname VARCHAR(255) DEFAULT '',
    fsimplename VARCHAR(255) DEFAULT '',
    fshownumber VARCHAR(100) DEFAULT '',
    fparentid BIGINT DEFAULT 0, -- ref:epm_metricmembertree
    flongnumber VARCHAR(1000) DEFAULT '',
    flevel INT DEFAULT 1,
    fdseq INT DEFAULT 0,
    fseq INT DEFAULT 0,
    fisleaf CHAR(1) DEFAULT '1',
    faggoprt VARCHAR(10) DEFAULT '+',
    fstoragetype VARCHAR(10) DEFAULT '',
    fmembersource VARCHAR(10) DEFAULT '',
    fsource VARCHAR(10) DEFAULT '',
    fdescription VARCHAR(510) DEFAULT '',
    fstatus VARCHAR(10) DEFAULT 'C',
    fenable CHAR(1) DEFAULT '1',
    fdisable CHAR(1) DEFAULT '0',
    fdisablerid BIGINT DEFAULT 0, -- ref:bos_user
    fdisabledate TIMESTAMP,
    fcreatorid BIGINT DEFAULT 0, -- ref:bos_user
    fcreatetime TIMESTAMP,
    fmodifierid BIGINT DEFAULT 0, -- ref:bos_user
    fmodifytime TIMESTAMP,
    fmodifydate TIMESTAMP,
    fdatatype VARCHAR(10) DEFAULT '',
    fisagg CHAR(1) DEFAULT '1',
    fdatasetid BIGINT DEFAULT 0, -- ref:eb_dataset
    fstartdate TIMESTAMP,
    fenddate TIMESTAMP,
    faccounttype VARCHAR(10) DEFAULT '',
    fdrcrdirect VARCHAR(10) DEFAULT '',
    fcurrencyid BIGINT DEFAULT 0, -- ref:epm_currencymembertree
    fownerid BIGINT DEFAULT 0, -- ref:bos_user
    fexecutorid BIGINT DEFAULT 0, -- ref:bos_user
    fisinnerorg CHAR(1) DEFAULT '0',
    fisouterorg CHAR(1) DEFAULT '0',
    fmasterid BIGINT DEFAULT 0,
    foffsetsource VARCHAR(10) DEFAULT '',
    fmergernode CHAR(1) DEFAULT '0',
    fisoffsetentry CHAR(1) DEFAULT '0',
    fmetricdescription VARCHAR(510) DEFAULT '',
    fdatabytime CHAR(1) DEFAULT '0',
    fsyncstatus VARCHAR(10) DEFAULT '',
    fchange VARCHAR(10) DEFAULT '',
    fskip CHAR(1) DEFAULT '0',
    fistopoly CHAR(1) DEFAULT '0'
);

-- Members of the dimensions kept in epm_audittrialmembertree.
CREATE TABLE IF NOT EXISTS t_epm_audittrialmembertree (
    fid BIGINT NOT NULL PRIMARY KEY,
    fmodelid BIGINT, -- ref:epm_model
    fdimensionid BIGINT, -- ref:epm_dimension
    fnumber VARCHAR(100) DEFAULT '' NOT NULL,
    fname VARCHAR(255) DEFAULT '',
    fsimplename VARCHAR(255) DEFAULT '',
    fshownumber VARCHAR(100) DEFAULT '',
    fparentid BIGINT DEFAULT 0, -- ref:epm_audittrialmembertree
    flongnumber VARCHAR(1000) DEFAULT '',
    flevel INT DEFAULT 1,
    fdseq INT DEFAULT 0,
    fseq INT DEFAULT 0,
    fisleaf CHAR(1) DEFAULT '1',
    faggoprt VARCHAR(10) DEFAULT '+',
    fstoragetype VARCHAR(10) DEFAULT '',
    fmembersource VARCHAR(10) DEFAULT '',
    fsource VARCHAR(10) DEFAULT '',
    fdescription VARCHAR(510) DEFAULT '',
    fstatus VARCHAR(10) DEFAULT 'C',
    fenable CHAR(1) DEFAULT '1',
    fdisable CHAR(1) DEFAULT '0',
    fdisablerid BIGINT DEFAULT 0, -- ref:bos_user
    fdisabledate TIMESTAMP,
    fcreatorid BIGINT DEFAULT 0, -- ref:bos_user
    fcreatetime TIMESTAMP,
    fmodifierid BIGINT DEFAULT 0, -- ref:bos_user
    fmodifytime TIMESTAMP,
    fmodifydate TIMESTAMP,
    fdatatype VARCHAR(10) DEFAULT '',
    fisagg CHAR(1) DEFAULT '1',
    fdatasetid BIGINT DEFAULT 0, -- ref:eb_dataset
    fstartdate TIMESTAMP,
    fenddate TIMESTAMP,
    faccounttype VARCHAR(10) DEFAULT '',
    fdrcrdirect VARCHAR(10) DEFAULT '',
    fcurrencyid BIGINT DEFAULT 0, -- ref:epm_currencymembertree
    fownerid BIGINT DEFAULT 0, -- ref:bos_user
    fexecutorid BIGINT DEFAULT 0, -- ref:bos_user
    fisinnerorg CHAR(1) DEFAULT '0',
    fisouterorg CHAR(1) DEFAULT '0',
    fmasterid BIGINT DEFAULT 0,
    foffsetsource VARCHAR(10) DEFAULT '',
    fmergernode CHAR(1) DEFAULT '0',
    fisoffsetentry CHAR(1) DEFAULT '0',
    fmetricdescription VARCHAR(510) DEFAULT '',
    fdatabytime CHAR(1) DEFAULT '0',
    fsyncstatus VARCHAR(10) DEFAULT '',
    fchange VARCHAR(10) DEFAULT '',
    fskip CHAR(1) DEFAULT '0',
    fistopoly CHAR(1) DEFAULT '0'
);

-- Members of the dimensions kept in epm_changetypemembertree.
CREATE TABLE IF NOT EXISTS t_epm_changetypemembertree (
    fid BIGINT NOT NULL PRIMARY KEY,
    fmodelid BIGINT, -- ref:epm_model
    fdimensionid BIGINT, -- ref:epm_dimension
    fnumber VARCHAR(100) DEFAULT '' NOT NULL,
    fname VARCHAR(255) DEFAULT '',
    fsimplename VARCHAR(255) DEFAULT '',
    fshownumber VARCHAR(100) DEFAULT '',
    fparentid BIGINT DEFAULT 0, -- ref:epm_changetypemembertree
    flongnumber VARCHAR(1000) DEFAULT '',
    flevel INT DEFAULT 1,
    fdseq INT DEFAULT 0,
    fseq INT DEFAULT 0,
    fisleaf CHAR(1) DEFAULT '1',
    faggoprt VARCHAR(10) DEFAULT '+',
    fstoragetype VARCHAR(10) DEFAULT '',
    fmembersource VARCHAR(10) DEFAULT '',
    fsource VARCHAR(10) DEFAULT '',
    fdescription VARCHAR(510) DEFAULT '',
    fstatus VARCHAR(10) DEFAULT 'C',
    fenable CHAR(1) DEFAULT '1',
    fdisable CHAR(1) DEFAULT '0',
    fdisablerid BIGINT DEFAULT 0, -- ref:bos_user
    fdisabledate TIMESTAMP,
    fcreatorid BIGINT DEFAULT 0, -- ref:bos_user
    fcreatetime TIMESTAMP,
    fmodifierid BIGINT DEFAULT 0, -- ref:bos_user
    fmodifytime TIMESTAMP,
    fmodifydate TIMESTAMP,
    fdatatype VARCHAR(10) DEFAULT '',
    fisagg CHAR(1) DEFAULT '1',
    fdatasetid BIGINT DEFAULT 0, -- ref:eb_dataset
    fstartdate TIMESTAMP,
    fenddate TIMESTAMP,
    faccounttype VARCHAR(10) DEFAULT '',
    fdrcrdirect VARCHAR(10) DEFAULT '',
    fcurrencyid BIGINT DEFAULT 0, -- ref:epm_currencymembertree
    fownerid BIGINT DEFAULT 0, -- ref:bos_user
    fexecutorid BIGINT DEFAULT 0, -- ref:bos_user
    fisinnerorg CHAR(1) DEFAULT '0',
    fisouterorg CHAR(1) DEFAULT '0',
    fmasterid BIGINT DEFAULT 0,
    foffsetsource VARCHAR(10) DEFAULT '',
    fmergernode CHAR(1) DEFAULT '0',
    fisoffsetentry CHAR(1) DEFAULT '0',
    fmetricdescription VARCHAR(510) DEFAULT '',
    fdatabytime CHAR(1) DEFAULT '0',
    fsyncstatus VARCHAR(10) DEFAULT '',
    fchange VARCHAR(10) DEFAULT '',
    fskip CHAR(1) DEFAULT '0',
    fistopoly CHAR(1) DEFAULT '0'
);

-- Members of the dimensions kept in epm_datatypemembertree.
CREATE TABLE IF NOT EXISTS t_epm_datatypemembertree (
    fid BIGINT NOT NULL PRIMARY KEY,
    fmodelid BIGINT, -- ref:epm_model
    fdimensionid BIGINT, -- ref:epm_dimension
    fnumber VARCHAR(100) DEFAULT '' NOT NULL,
    fname VARCHAR(255) DEFAULT '',
    fsimplename VARCHAR(255) DEFAULT '',
    fshownumber VARCHAR(100) DEFAULT '',
    fparentid BIGINT DEFAULT 0, -- ref:epm_datatypemembertree
    flongnumber VARCHAR(1000) DEFAULT '',
    flevel INT DEFAULT 1,
    fdseq INT DEFAULT 0,
    fseq INT DEFAULT 0,
    fisleaf CHAR(1) DEFAULT '1',
    faggoprt VARCHAR(10) DEFAULT '+',
    fstoragetype VARCHAR(10) DEFAULT '',
    fmembersource VARCHAR(10) DEFAULT '',
    fsource VARCHAR(10) DEFAULT '',
    fdescription VARCHAR(510) DEFAULT '',
    fstatus VARCHAR(10) DEFAULT 'C',
    fenable CHAR(1) DEFAULT '1',
    fdisable CHAR(1) DEFAULT '0',
    fdisablerid BIGINT DEFAULT 0, -- ref:bos_user
    fdisabledate TIMESTAMP,
    fcreatorid BIGINT DEFAULT 0, -- ref:bos_user
    fcreatetime TIMESTAMP,
    fmodifierid BIGINT DEFAULT 0, -- ref:bos_user
    fmodifytime TIMESTAMP,
    fmodifydate TIMESTAMP,
    fdatatype VARCHAR(10) DEFAULT '',
    fisagg CHAR(1) DEFAULT '1',
    fdatasetid BIGINT DEFAULT 0, -- ref:eb_dataset
    fstartdate TIMESTAMP,
    fenddate TIMESTAMP,
    faccounttype VARCHAR(10) DEFAULT '',
    fdrcrdirect VARCHAR(10) DEFAULT '',
    fcurrencyid BIGINT DEFAULT 0, -- ref:epm_currencymembertree
    fownerid BIGINT DEFAULT 0, -- ref:bos_user
    fexecutorid BIGINT DEFAULT 0, -- ref:bos_user
    fisinnerorg CHAR(1) DEFAULT '0',
    fisouterorg CHAR(1) DEFAULT '0',
    fmasterid BIGINT DEFAULT 0,
    foffsetsource VARCHAR(10) DEFAULT '',
    fmergernode CHAR(1) DEFAULT '0',
    fisoffsetentry CHAR(1) DEFAULT '0',
    fmetricdescription VARCHAR(510) DEFAULT '',
    fdatabytime CHAR(1) DEFAULT '0',
    fsyncstatus VARCHAR(10) DEFAULT '',
    fchange VARCHAR(10) DEFAULT '',
    fskip CHAR(1) DEFAULT '0',
    fistopoly CHAR(1) DEFAULT '0'
);

-- Members of the dimensions kept in epm_icmembertree.
CREATE TABLE IF NOT EXISTS t_epm_icmembertree (
    fid BIGINT NOT NULL PRIMARY KEY,
    fmodelid BIGINT, -- ref:epm_model
    fdimensionid BIGINT, -- ref:epm_dimension
    fnumber VARCHAR(100) DEFAULT '' NOT NULL,
    fname VARCHAR(255) DEFAULT '',
    fsimplename VARCHAR(255) DEFAULT '',
    fshownumber VARCHAR(100) DEFAULT '',
    fparentid BIGINT DEFAULT 0, -- ref:epm_icmembertree
    flongnumber VARCHAR(1000) DEFAULT '',
    flevel INT DEFAULT 1,
    fdseq INT DEFAULT 0,
    fseq INT DEFAULT 0,
    fisleaf CHAR(1) DEFAULT '1',
    faggoprt VARCHAR(10) DEFAULT '+',
    fstoragetype VARCHAR(10) DEFAULT '',
    fmembersource VARCHAR(10) DEFAULT '',
    fsource VARCHAR(10) DEFAULT '',
    fdescription VARCHAR(510) DEFAULT '',
    fstatus VARCHAR(10) DEFAULT 'C',
    fenable CHAR(1) DEFAULT '1',
    fdisable CHAR(1) DEFAULT '0',
    fdisablerid BIGINT DEFAULT 0, -- ref:bos_user
    fdisabledate TIMESTAMP,
    fcreatorid BIGINT DEFAULT 0, -- ref:bos_user
    fcreatetime TIMESTAMP,
    fmodifierid BIGINT DEFAULT 0, -- ref:bos_user
    fmodifytime TIMESTAMP,
    fmodifydate TIMESTAMP,
    fdatatype VARCHAR(10) DEFAULT '',
    fisagg CHAR(1) DEFAULT '1',
    fdatasetid BIGINT DEFAULT 0, -- ref:eb_dataset
    fstartdate TIMESTAMP,
    fenddate TIMESTAMP,
    faccounttype VARCHAR(10) DEFAULT '',
    fdrcrdirect VARCHAR(10) DEFAULT '',
    fcurrencyid BIGINT DEFAULT 0, -- ref:epm_currencymembertree
    fownerid BIGINT DEFAULT 0, -- ref:bos_user
    fexecutorid BIGINT DEFAULT 0, -- ref:bos_user
    fisinnerorg CHAR(1) DEFAULT '0',
    fisouterorg CHAR(1) DEFAULT '0',
    fmasterid BIGINT DEFAULT 0,
    foffsetsource VARCHAR(10) DEFAULT '',
    fmergernode CHAR(1) DEFAULT '0',
    fshowchildren CHAR(1) DEFAULT '1',
    fisoffsetentry CHAR(1) DEFAULT '0',
    fmetricdescription VARCHAR(510) DEFAULT '',
    fdatabytime CHAR(1) DEFAULT '0',
    fsyncstatus VARCHAR(10) DEFAULT '',
    fchange VARCHAR(10) DEFAULT '',
    fskip CHAR(1) DEFAULT '0',
    fistopoly CHAR(1) DEFAULT '0'
);

-- Members of the dimensions kept in epm_userdefinedmembertree.
CREATE TABLE IF NOT EXISTS t_epm_userdefinedmembertree (
    fid BIGINT NOT NULL PRIMARY KEY,
    fmodelid BIGINT, -- ref:epm_model
    fdimensionid BIGINT, -- ref:epm_dimension
    fnumber VARCHAR(100) DEFAULT '' NOT NULL,
    fname VARCHAR(255) DEFAULT '',
    fsimplename VARCHAR(255) DEFAULT '',
    fshownumber VARCHAR(100) DEFAULT '',
    fparentid BIGINT DEFAULT 0, -- ref:epm_userdefinedmembertree
    flongnumber VARCHAR(1000) DEFAULT '',
    flevel INT DEFAULT 1,
    fdseq INT DEFAULT 0,
    fseq INT DEFAULT 0,
    fisleaf CHAR(1) DEFAULT '1',
    faggoprt VARCHAR(10) DEFAULT '+',
    fstoragetype VARCHAR(10) DEFAULT '',
    fmembersource VARCHAR(10) DEFAULT '',
    fsource VARCHAR(10) DEFAULT '',
    fdescription VARCHAR(510) DEFAULT '',
    fstatus VARCHAR(10) DEFAULT 'C',
    fenable CHAR(1) DEFAULT '1',
    fdisable CHAR(1) DEFAULT '0',
    fdisablerid BIGINT DEFAULT 0, -- ref:bos_user
    fdisabledate TIMESTAMP,
    fcreatorid BIGINT DEFAULT 0, -- ref:bos_user
    fcreatetime TIMESTAMP,
    fmodifierid BIGINT DEFAULT 0, -- ref:bos_user
    fmodifytime TIMESTAMP,
    fmodifydate TIMESTAMP,
    fdatatype VARCHAR(10) DEFAULT '',
    fisagg CHAR(1) DEFAULT '1',
    fdatasetid BIGINT DEFAULT 0, -- ref:eb_dataset
    fstartdate TIMESTAMP,
    fenddate TIMESTAMP,
    faccounttype VARCHAR(10) DEFAULT '',
    fdrcrdirect VARCHAR(10) DEFAULT '',
    fcurrencyid BIGINT DEFAULT 0, -- ref:epm_currencymembertree
    fownerid BIGINT DEFAULT 0, -- ref:bos_user
    fexecutorid BIGINT DEFAULT 0, -- ref:bos_user
    fisinnerorg CHAR(1) DEFAULT '0',
    fisouterorg CHAR(1) DEFAULT '0',
    fmasterid BIGINT DEFAULT 0,
    foffsetsource VARCHAR(10) DEFAULT '',
    fmergernode CHAR(1) DEFAULT '0',
    fshowchildren CHAR(1) DEFAULT '1',
    fisoffsetentry CHAR(1) DEFAULT '0',
    fmetricdescription VARCHAR(510) DEFAULT '',
    fdatabytime CHAR(1) DEFAULT '0',
    fsyncstatus VARCHAR(10) DEFAULT '',
    fchange VARCHAR(10) DEFAULT '',
    fskip CHAR(1) DEFAULT '0',
    fistopoly CHAR(1) DEFAULT '0'
);

-- Custom property values set on members (entry propertyentry).
CREATE TABLE IF NOT EXISTS t_epm_userdefinedmembertree_propertyentry (
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT, -- ref:epm_userdefinedmembertree
    fseq INT DEFAULT 0,
    fpropertyvalueid BIGINT -- ref:eb_custompropertyvalue
);

-- View groups; type "2" takes its parent group's default view.
CREATE TABLE IF NOT EXISTS t_eb_dimensionview_group (
    fid BIGINT NOT NULL PRIMARY KEY,
    fmodelid BIGINT, -- ref:epm_model
    fdimensionid BIGINT, -- ref:epm_dimension
    fnumber VARCHAR(100) DEFAULT '' NOT NULL,
    fname VARCHAR(255) DEFAULT '',
    fparentid BIGINT DEFAULT 0, -- ref:eb_dimensionview_group
    fdescription VARCHAR(510) DEFAULT '',
    fcreaterid BIGINT DEFAULT 0, -- ref:bos_user
    fcreatedate TIMESTAMP,
    fmodifierid BIGINT DEFAULT 0, -- ref:bos_user
    fmodifydate TIMESTAMP,
    ftype VARCHAR(10) DEFAULT '1',
    fdefaultviewid BIGINT DEFAULT 0, -- ref:eb_dimensionview
    fsource VARCHAR(10) DEFAULT '0'
);

-- Dimension views.
-- Views (only the columns the rule code reads).
CREATE TABLE IF NOT EXISTS t_eb_dimensionview (
    fid BIGINT NOT NULL PRIMARY KEY,
    fmodelid BIGINT, -- ref:epm_model
    fdimensionid BIGINT, -- ref:epm_dimension
    fnumber VARCHAR(100) DEFAULT '' NOT NULL,
    fname VARCHAR(255) DEFAULT '',
    fdescription VARCHAR(510) DEFAULT '',
    fviewgroupid BIGINT DEFAULT 0, -- ref:eb_dimensionview_group
    fparentid BIGINT DEFAULT 0, -- ref:eb_dimensionview
    flongnumber VARCHAR(1000) DEFAULT '',
    flevel INT DEFAULT 1,
    fdseq INT DEFAULT 0,
    fisleaf CHAR(1) DEFAULT '1',
    fsource VARCHAR(10) DEFAULT '0',
    fusage VARCHAR(10) DEFAULT '0',
    fcreaterid BIGINT DEFAULT 0, -- ref:bos_user
    fcreatedate TIMESTAMP,
    fmodifierid BIGINT DEFAULT 0, -- ref:bos_user
    fmodifydate TIMESTAMP
);

-- View members: memberid is the dimension member, parent the parent view member.
CREATE TABLE IF NOT EXISTS t_eb_viewmember (
    fid BIGINT NOT NULL PRIMARY KEY,
    fmodelid BIGINT, -- ref:epm_model
    fdimensionid BIGINT, -- ref:epm_dimension
    fviewid BIGINT, -- ref:eb_dimensionview
    fmemberid BIGINT DEFAULT 0,
    fnumber VARCHAR(100) DEFAULT '' NOT NULL,
    fname VARCHAR(255) DEFAULT '',
    fsimplename VARCHAR(255) DEFAULT '',
    fshownumber VARCHAR(100) DEFAULT '',
    fparentid BIGINT DEFAULT 0, -- ref:eb_viewmember
    flongnumber VARCHAR(1000) DEFAULT '',
    flevel INT DEFAULT 1,
    fdseq INT DEFAULT 0,
    fisleaf CHAR(1) DEFAULT '1',
    faggoprt VARCHAR(10) DEFAULT '+',
    fmembersource VARCHAR(10) DEFAULT '0',
    frefviewid BIGINT DEFAULT 0, -- ref:eb_dimensionview
    fstatus VARCHAR(10) DEFAULT 'C',
    fenable CHAR(1) DEFAULT '1',
    fdisable CHAR(1) DEFAULT '0',
    fshowchildren CHAR(1) DEFAULT '1',
    fshowself CHAR(1) DEFAULT '1',
    fmergernode CHAR(1) DEFAULT '0',
    fisoffsetentry CHAR(1) DEFAULT '0',
    fdescription VARCHAR(510) DEFAULT '',
    fmodifierid BIGINT DEFAULT 0, -- ref:bos_user
    fmodifydate TIMESTAMP
);

-- Multi-language names of view members (updated by SQL; the main table holds the text).
CREATE TABLE IF NOT EXISTS t_eb_viewmember_l (
    fpkid VARCHAR(50) NOT NULL PRIMARY KEY,
    fid BIGINT,
    flocaleid VARCHAR(20) DEFAULT 'zh_CN',
    fname VARCHAR(255) DEFAULT '',
    fsimplename VARCHAR(255) DEFAULT ''
);

-- Business models and the view each of their dimensions uses (view 0: the dimension tree).
-- Business models (only the columns the rule code reads).
CREATE TABLE IF NOT EXISTS t_eb_businessmodel (
    fid BIGINT NOT NULL PRIMARY KEY,
    fmodelid BIGINT, -- ref:epm_model
    fnumber VARCHAR(100) DEFAULT '',
    fname VARCHAR(255) DEFAULT ''
);

CREATE TABLE IF NOT EXISTS t_eb_businessmodeldim (
    fid BIGINT NOT NULL PRIMARY KEY,
    fbusinessmodelid BIGINT, -- ref:eb_businessmodel
    fdimensionid BIGINT, -- ref:epm_dimension
    fviewid BIGINT DEFAULT 0, -- ref:eb_dimensionview
    fseq INT DEFAULT 0
);

-- Datasets (cubes) and their dimensions in order.
CREATE TABLE IF NOT EXISTS t_eb_dataset (
    fid BIGINT NOT NULL PRIMARY KEY,
    fmodelid BIGINT, -- ref:epm_model
    fnumber VARCHAR(100) DEFAULT '' NOT NULL,
    fname VARCHAR(255) DEFAULT '',
    fbusinessmodelid BIGINT DEFAULT 0 -- ref:eb_businessmodel
);

CREATE TABLE IF NOT EXISTS t_eb_datasetdim (
    fid BIGINT NOT NULL PRIMARY KEY,
    fdatasetid BIGINT, -- ref:eb_dataset
    fdimensionid BIGINT, -- ref:epm_dimension
    fseq INT DEFAULT 0
);

-- Custom member properties and their values.
CREATE TABLE IF NOT EXISTS t_eb_customproperty (
    fid BIGINT NOT NULL PRIMARY KEY,
    fmodelid BIGINT, -- ref:epm_model
    fdimensionid BIGINT, -- ref:epm_dimension
    fnumber VARCHAR(100) DEFAULT '' NOT NULL,
    fname VARCHAR(255) DEFAULT '',
    fdseq INT DEFAULT 0
);

CREATE TABLE IF NOT EXISTS t_eb_custompropertyvalue (
    fid BIGINT NOT NULL PRIMARY KEY,
    fmodelid BIGINT, -- ref:epm_model
    fpropertyid BIGINT, -- ref:eb_customproperty
    fnumber VARCHAR(100) DEFAULT '' NOT NULL,
    fname VARCHAR(255) DEFAULT '',
    fseq INT DEFAULT 0
);

-- Member permissions: permtype READ, WRITE or MANAGER; bizmodel 0 = every business model.
-- A user without rows on a dimension is unrestricted there.
CREATE TABLE IF NOT EXISTS t_eb_memberperm (
    fid BIGINT NOT NULL PRIMARY KEY,
    fmodelid BIGINT, -- ref:epm_model
    fuserid BIGINT, -- ref:bos_user
    fdimensionid BIGINT, -- ref:epm_dimension
    fviewid BIGINT DEFAULT 0, -- ref:eb_dimensionview
    fmemberid BIGINT DEFAULT 0,
    fpermtype VARCHAR(20) DEFAULT 'READ',
    fbizmodelid BIGINT DEFAULT 0 -- ref:eb_businessmodel
);

-- Model administrators (all rights in the model).
CREATE TABLE IF NOT EXISTS t_eb_modeladmin (
    fid BIGINT NOT NULL PRIMARY KEY,
    fmodelid BIGINT, -- ref:epm_model
    fuserid BIGINT -- ref:bos_user
);

-- Main/sub model settings: model is the sub model, mainmodel its main model, basename the member
-- entity, controlname the controlled fields ("name;parent.number").
CREATE TABLE IF NOT EXISTS t_eb_mainsubset (
    fid BIGINT NOT NULL PRIMARY KEY,
    fmodelid BIGINT, -- ref:epm_model
    fmainmodelid BIGINT, -- ref:epm_model
    fbasename VARCHAR(100) DEFAULT '',
    fdimnumber VARCHAR(100) DEFAULT '',
    fcontrolmodeltype VARCHAR(10) DEFAULT '1',
    fcontroltype VARCHAR(10) DEFAULT '1',
    fcontrolname VARCHAR(1000) DEFAULT '',
    fisenable CHAR(1) DEFAULT '1'
);

-- Rules: the formula text (display and parse forms, "MBR:[key] = <expr>"), the usage scope
-- (JSON array of FormulaCondition), the execution range (LeafFeature code or name), the period
-- offsets ({"memberKey": periodVariableId}), the successors (rule ids separated by ",") and the
-- rule view ({"dimNumber": "viewNumber"}). ruletype '1' rows are not rules.
CREATE TABLE IF NOT EXISTS t_eb_bizruleset (
    fid BIGINT NOT NULL PRIMARY KEY,
    fmodelid BIGINT, -- ref:epm_model
    fnumber VARCHAR(100),
    fname VARCHAR(255),
    fruletype VARCHAR(10) DEFAULT '0',
    fusescope CLOB,
    findex INT DEFAULT 0,
    fgroupid BIGINT DEFAULT 0,
    fstatus BOOLEAN DEFAULT TRUE,
    fexecuterange VARCHAR(20),
    fapplicationscenario VARCHAR(50),
    fformulastring CLOB,
    fformulastringforparse CLOB,
    fmdxleft CLOB,
    fmdxright CLOB,
    fperiodoffset VARCHAR(2000),
    fsuccessors VARCHAR(2000),
    foffsetsuccessors VARCHAR(2000),
    fbizctrlrangeid BIGINT, -- ref:eb_businessmodel
    fleftmember VARCHAR(2000),
    fmaindimensionid BIGINT, -- ref:epm_dimension
    fifhasnotparam BOOLEAN DEFAULT FALSE,
    fruleview VARCHAR(2000)
);

-- Formula items of a rule: the left item (isleft) and each right item, by member key, with the
-- members as a JSON array of FormulaMemberDto.
CREATE TABLE IF NOT EXISTS t_eb_bizrulesetacc (
    fid BIGINT NOT NULL PRIMARY KEY,
    fruleid BIGINT,
    fisleft BOOLEAN DEFAULT FALSE,
    fmemberkey VARCHAR(100),
    faggtype INT DEFAULT 0,
    fperiodshift BOOLEAN DEFAULT FALSE,
    fdimenstionjsonfix CLOB,
    fdimenstionjsonvar CLOB
);

-- Functions of a rule: key, name (functiontype), item values as a JSON object.
CREATE TABLE IF NOT EXISTS t_eb_rulefunctionsentity (
    fid BIGINT NOT NULL PRIMARY KEY,
    fruleid BIGINT,
    ffunctionshowstr VARCHAR(2000),
    ffunctionkey VARCHAR(100),
    ffunctioninfostr CLOB,
    ffunctiontype VARCHAR(100)
);

-- Report templates and their flags.
CREATE TABLE IF NOT EXISTS t_eb_templateentity (
    fid BIGINT NOT NULL PRIMARY KEY,
    fmodelid BIGINT, -- ref:epm_model
    fnumber VARCHAR(100),
    fname VARCHAR(255),
    frunrulewhenopen BOOLEAN DEFAULT FALSE,
    frunexaminewhenopen BOOLEAN DEFAULT FALSE
);

-- Rules bound to a report template.
CREATE TABLE IF NOT EXISTS t_eb_leafbizruletemplatedis (
    fid BIGINT NOT NULL PRIMARY KEY,
    fbizruleid BIGINT, -- ref:eb_bizruleset
    ftemplateid BIGINT -- ref:eb_templateentity
);

-- Analysis canvas boxes and the dataset sandboxes they work on (AnalysisCanvasDatasetService).
CREATE TABLE IF NOT EXISTS t_eb_analysiscanvasds (
    fid BIGINT NOT NULL PRIMARY KEY,
    fdatasetid BIGINT,
    fcanvasid BIGINT,
    fboxid BIGINT,
    fanalysiscubeid BIGINT,
    fanalysiscubenum VARCHAR(100),
    fseq INT
);

-- Rule-chain calculations that failed, retried by RuleRetryService.
CREATE TABLE IF NOT EXISTS t_eb_ruleerrorcalc (
    fid BIGINT NOT NULL PRIMARY KEY,
    fmodelid BIGINT, -- ref:epm_model
    fbizruleid BIGINT,
    fdatasetid BIGINT,
    fmemberinfo CLOB,
    fviewmap VARCHAR(4000),
    ferrormsg VARCHAR(2000),
    fcreatedate TIMESTAMP
);

-- common module (kd.epm.eb.common.*): parameters, one-time update records, operation log,
-- template variable values; period variables as TemplateVarCommonUtil reads them.

-- Core model metadata (cache helper): dimensions, member trees, views, datasets, business models,
-- custom properties, member permissions, account metrics, main/sub model settings.

-- Business rules (RuleService, RuleCacheService, UpdateOldRuleService, RuleExecutionService).

-- Data locks: a row locks the cells of a dataset whose Entity, BudgetPeriod and Version members lie
-- under its members (a blank member matches every member).
CREATE TABLE IF NOT EXISTS t_eb_datalock (
    fid BIGINT NOT NULL PRIMARY KEY,
    fmodelid BIGINT, -- ref:epm_model
    fdatasetid BIGINT, -- ref:eb_dataset
    fentity VARCHAR(100) DEFAULT '',
    fbudgetperiod VARCHAR(100) DEFAULT '',
    fversion VARCHAR(100) DEFAULT ''
);
