-- The demo model the host example loads into the platform stand-in's database (after the schema).
-- Fixed ids: model 1, user 10; see the id ranges of each area in the rows below.

-- The model.
INSERT INTO t_epm_model (fid, fnumber, fname, fdescription) VALUES (1, 'DemoModel', 'Demo model', 'Budget model of the host example');

-- The user the requests run as (RequestContext: system property kd.user.id, default 10).
INSERT INTO t_bos_user (fid, fnumber, fname) VALUES (10, 'demo', 'Demo user');

-- common module demo rows (ids 40000-40999): the system parameters the module reads, at their defaults.
INSERT INTO t_eb_param (fid, fmodelid, fnumber, fvalue) VALUES (40000, 0, 'BCS_SERVICE_APPID', 'eb');
INSERT INTO t_eb_param (fid, fmodelid, fnumber, fvalue) VALUES (40001, 0, 'BG041', 'false');
INSERT INTO t_eb_param (fid, fmodelid, fnumber, fvalue) VALUES (40002, 0, 'BG_RULE_OUT_TIME', '600');

-- Demo model metadata (cache helper, ids 100-9999): dimensions, members, a view with its group, a dataset
-- with its business model, custom properties on the user-defined dimension, account metrics.
UPDATE t_epm_model SET freporttype = 'BGMD' WHERE fid = 1;
INSERT INTO t_epm_dimension (fid, fmodelid, fnumber, fname, fshortnumber, fmembermodel, ffieldmapped, fnonenumber, fissysdimension, fdseq) VALUES (100, 1, 'Entity', 'Entity', 'E', 'epm_entitymembertree', '', 'None', '1', 1);
INSERT INTO t_epm_dimension (fid, fmodelid, fnumber, fname, fshortnumber, fmembermodel, ffieldmapped, fnonenumber, fissysdimension, fdseq) VALUES (101, 1, 'Account', 'Account', 'A', 'epm_accountmembertree', '', 'None', '1', 2);
INSERT INTO t_epm_dimension (fid, fmodelid, fnumber, fname, fshortnumber, fmembermodel, ffieldmapped, fnonenumber, fissysdimension, fdseq) VALUES (102, 1, 'BudgetPeriod', 'BudgetPeriod', 'BP', 'epm_periodmembertree', '', 'None', '1', 3);
INSERT INTO t_epm_dimension (fid, fmodelid, fnumber, fname, fshortnumber, fmembermodel, ffieldmapped, fnonenumber, fissysdimension, fdseq) VALUES (103, 1, 'Version', 'Version', 'V', 'epm_versionmembertree', '', 'None', '1', 4);
INSERT INTO t_epm_dimension (fid, fmodelid, fnumber, fname, fshortnumber, fmembermodel, ffieldmapped, fnonenumber, fissysdimension, fdseq) VALUES (104, 1, 'Currency', 'Currency', 'C', 'epm_currencymembertree', '', 'None', '1', 5);
INSERT INTO t_epm_dimension (fid, fmodelid, fnumber, fname, fshortnumber, fmembermodel, ffieldmapped, fnonenumber, fissysdimension, fdseq) VALUES (105, 1, 'Metric', 'Metric', 'M', 'epm_metricmembertree', '', 'None', '1', 6);
INSERT INTO t_epm_dimension (fid, fmodelid, fnumber, fname, fshortnumber, fmembermodel, ffieldmapped, fnonenumber, fissysdimension, fdseq) VALUES (106, 1, 'AuditTrail', 'AuditTrail', 'AT', 'epm_audittrialmembertree', '', 'None', '1', 7);
INSERT INTO t_epm_dimension (fid, fmodelid, fnumber, fname, fshortnumber, fmembermodel, ffieldmapped, fnonenumber, fissysdimension, fdseq) VALUES (107, 1, 'ChangeType', 'ChangeType', 'CT', 'epm_changetypemembertree', '', 'None', '1', 8);
INSERT INTO t_epm_dimension (fid, fmodelid, fnumber, fname, fshortnumber, fmembermodel, ffieldmapped, fnonenumber, fissysdimension, fdseq) VALUES (108, 1, 'DataType', 'DataType', 'DT', 'epm_datatypemembertree', '', 'None', '1', 9);
INSERT INTO t_epm_dimension (fid, fmodelid, fnumber, fname, fshortnumber, fmembermodel, ffieldmapped, fnonenumber, fissysdimension, fdseq) VALUES (109, 1, 'Product', 'Product', 'PD', 'epm_userdefinedmembertree', 'UserDefined1', 'None', '0', 10);
INSERT INTO t_epm_entitymembertree (fid, fmodelid, fdimensionid, fnumber, fname, fsimplename, fshownumber, fparentid, flongnumber, flevel, fdseq, fseq, fisleaf, faggoprt, fmembersource, fdatatype, fisagg, fdatasetid, fstartdate, fenddate, faccounttype, fdrcrdirect, fstatus, fenable, fdisable) VALUES (1000, 1, 100, 'Entity', 'Entity', 'Entity', 'Entity', 0, 'Entity', 1, 1, 1, '0', '+', '1', '', '1', 0, NULL, NULL, '', '', 'C', '1', '0');
INSERT INTO t_epm_entitymembertree (fid, fmodelid, fdimensionid, fnumber, fname, fsimplename, fshownumber, fparentid, flongnumber, flevel, fdseq, fseq, fisleaf, faggoprt, fmembersource, fdatatype, fisagg, fdatasetid, fstartdate, fenddate, faccounttype, fdrcrdirect, fstatus, fenable, fdisable) VALUES (1001, 1, 100, 'E01', 'Head office', 'Head office', 'E01', 1000, 'Entity!E01', 2, 1, 1, '1', '+', '0', '', '1', 0, NULL, NULL, '', '', 'C', '1', '0');
INSERT INTO t_epm_entitymembertree (fid, fmodelid, fdimensionid, fnumber, fname, fsimplename, fshownumber, fparentid, flongnumber, flevel, fdseq, fseq, fisleaf, faggoprt, fmembersource, fdatatype, fisagg, fdatasetid, fstartdate, fenddate, faccounttype, fdrcrdirect, fstatus, fenable, fdisable) VALUES (1002, 1, 100, 'E02', 'Branch', 'Branch', 'E02', 1000, 'Entity!E02', 2, 2, 2, '1', '+', '0', '', '1', 0, NULL, NULL, '', '', 'C', '1', '0');
INSERT INTO t_epm_entitymembertree (fid, fmodelid, fdimensionid, fnumber, fname, fsimplename, fshownumber, fparentid, flongnumber, flevel, fdseq, fseq, fisleaf, faggoprt, fmembersource, fdatatype, fisagg, fdatasetid, fstartdate, fenddate, faccounttype, fdrcrdirect, fstatus, fenable, fdisable) VALUES (1003, 1, 100, 'None', 'None', 'None', 'None', 1000, 'Entity!None', 2, 3, 3, '1', '+', '0', '', '1', 0, NULL, NULL, '', '', 'C', '1', '0');
INSERT INTO t_epm_accountmembertree (fid, fmodelid, fdimensionid, fnumber, fname, fsimplename, fshownumber, fparentid, flongnumber, flevel, fdseq, fseq, fisleaf, faggoprt, fmembersource, fdatatype, fisagg, fdatasetid, fstartdate, fenddate, faccounttype, fdrcrdirect, fstatus, fenable, fdisable) VALUES (1100, 1, 101, 'Account', 'Account', 'Account', 'Account', 0, 'Account', 1, 1, 1, '0', '+', '1', '', '1', 500, NULL, NULL, '50', '1', 'C', '1', '0');
INSERT INTO t_epm_accountmembertree (fid, fmodelid, fdimensionid, fnumber, fname, fsimplename, fshownumber, fparentid, flongnumber, flevel, fdseq, fseq, fisleaf, faggoprt, fmembersource, fdatatype, fisagg, fdatasetid, fstartdate, fenddate, faccounttype, fdrcrdirect, fstatus, fenable, fdisable) VALUES (1101, 1, 101, 'A01', 'Revenue', 'Revenue', 'A01', 1100, 'Account!A01', 2, 1, 1, '0', '+', '0', '', '1', 500, NULL, NULL, '50', '1', 'C', '1', '0');
INSERT INTO t_epm_accountmembertree (fid, fmodelid, fdimensionid, fnumber, fname, fsimplename, fshownumber, fparentid, flongnumber, flevel, fdseq, fseq, fisleaf, faggoprt, fmembersource, fdatatype, fisagg, fdatasetid, fstartdate, fenddate, faccounttype, fdrcrdirect, fstatus, fenable, fdisable) VALUES (1102, 1, 101, 'A011', 'Product revenue', 'Product revenue', 'A011', 1101, 'Account!A01!A011', 3, 1, 1, '1', '+', '0', '', '1', 500, NULL, NULL, '50', '1', 'C', '1', '0');
INSERT INTO t_epm_accountmembertree (fid, fmodelid, fdimensionid, fnumber, fname, fsimplename, fshownumber, fparentid, flongnumber, flevel, fdseq, fseq, fisleaf, faggoprt, fmembersource, fdatatype, fisagg, fdatasetid, fstartdate, fenddate, faccounttype, fdrcrdirect, fstatus, fenable, fdisable) VALUES (1103, 1, 101, 'A012', 'Service revenue', 'Service revenue', 'A012', 1101, 'Account!A01!A012', 3, 2, 2, '1', '+', '0', '', '1', 500, NULL, NULL, '50', '1', 'C', '1', '0');
INSERT INTO t_epm_accountmembertree (fid, fmodelid, fdimensionid, fnumber, fname, fsimplename, fshownumber, fparentid, flongnumber, flevel, fdseq, fseq, fisleaf, faggoprt, fmembersource, fdatatype, fisagg, fdatasetid, fstartdate, fenddate, faccounttype, fdrcrdirect, fstatus, fenable, fdisable) VALUES (1104, 1, 101, 'A02', 'Cost', 'Cost', 'A02', 1100, 'Account!A02', 2, 2, 2, '1', '-', '0', '', '1', 500, NULL, NULL, '50', '1', 'C', '1', '0');
INSERT INTO t_epm_accountmembertree (fid, fmodelid, fdimensionid, fnumber, fname, fsimplename, fshownumber, fparentid, flongnumber, flevel, fdseq, fseq, fisleaf, faggoprt, fmembersource, fdatatype, fisagg, fdatasetid, fstartdate, fenddate, faccounttype, fdrcrdirect, fstatus, fenable, fdisable) VALUES (1105, 1, 101, 'A03', 'Profit', 'Profit', 'A03', 1100, 'Account!A03', 2, 3, 3, '1', '+', '0', '', '1', 500, NULL, NULL, '50', '1', 'C', '1', '0');
INSERT INTO t_epm_periodmembertree (fid, fmodelid, fdimensionid, fnumber, fname, fsimplename, fshownumber, fparentid, flongnumber, flevel, fdseq, fseq, fisleaf, faggoprt, fmembersource, fdatatype, fisagg, fdatasetid, fstartdate, fenddate, faccounttype, fdrcrdirect, fstatus, fenable, fdisable) VALUES (1200, 1, 102, 'BudgetPeriod', 'BudgetPeriod', '', 'BudgetPeriod', 0, 'BudgetPeriod', 1, 1, 1, '0', '+', '1', '', '1', 0, NULL, NULL, '', '', 'C', '1', '0');
INSERT INTO t_epm_periodmembertree (fid, fmodelid, fdimensionid, fnumber, fname, fsimplename, fshownumber, fparentid, flongnumber, flevel, fdseq, fseq, fisleaf, faggoprt, fmembersource, fdatatype, fisagg, fdatasetid, fstartdate, fenddate, faccounttype, fdrcrdirect, fstatus, fenable, fdisable) VALUES (1201, 1, 102, 'FY2024', 'FY2024', '', 'FY2024', 1200, 'BudgetPeriod!FY2024', 2, 1, 1, '0', '+', '0', '', '1', 0, '2024-01-01 00:00:00', '2024-12-31 00:00:00', '', '', 'C', '1', '0');
INSERT INTO t_epm_periodmembertree (fid, fmodelid, fdimensionid, fnumber, fname, fsimplename, fshownumber, fparentid, flongnumber, flevel, fdseq, fseq, fisleaf, faggoprt, fmembersource, fdatatype, fisagg, fdatasetid, fstartdate, fenddate, faccounttype, fdrcrdirect, fstatus, fenable, fdisable) VALUES (1202, 1, 102, 'FY2024.Q1', 'FY2024 Q1', '', 'FY2024.Q1', 1201, 'BudgetPeriod!FY2024!FY2024.Q1', 3, 1, 1, '0', '+', '0', '', '1', 0, '2024-01-01 00:00:00', '2024-03-31 00:00:00', '', '', 'C', '1', '0');
INSERT INTO t_epm_periodmembertree (fid, fmodelid, fdimensionid, fnumber, fname, fsimplename, fshownumber, fparentid, flongnumber, flevel, fdseq, fseq, fisleaf, faggoprt, fmembersource, fdatatype, fisagg, fdatasetid, fstartdate, fenddate, faccounttype, fdrcrdirect, fstatus, fenable, fdisable) VALUES (1203, 1, 102, 'FY2024.Q2', 'FY2024 Q2', '', 'FY2024.Q2', 1201, 'BudgetPeriod!FY2024!FY2024.Q2', 3, 2, 2, '0', '+', '0', '', '1', 0, '2024-04-01 00:00:00', '2024-06-30 00:00:00', '', '', 'C', '1', '0');
INSERT INTO t_epm_periodmembertree (fid, fmodelid, fdimensionid, fnumber, fname, fsimplename, fshownumber, fparentid, flongnumber, flevel, fdseq, fseq, fisleaf, faggoprt, fmembersource, fdatatype, fisagg, fdatasetid, fstartdate, fenddate, faccounttype, fdrcrdirect, fstatus, fenable, fdisable) VALUES (1204, 1, 102, 'FY2024.M01', 'FY2024 M01', '', 'FY2024.M01', 1202, 'BudgetPeriod!FY2024!FY2024.Q1!FY2024.M01', 4, 1, 1, '1', '+', '0', '', '1', 0, '2024-01-01 00:00:00', '2024-01-31 00:00:00', '', '', 'C', '1', '0');
INSERT INTO t_epm_periodmembertree (fid, fmodelid, fdimensionid, fnumber, fname, fsimplename, fshownumber, fparentid, flongnumber, flevel, fdseq, fseq, fisleaf, faggoprt, fmembersource, fdatatype, fisagg, fdatasetid, fstartdate, fenddate, faccounttype, fdrcrdirect, fstatus, fenable, fdisable) VALUES (1205, 1, 102, 'FY2024.M02', 'FY2024 M02', '', 'FY2024.M02', 1202, 'BudgetPeriod!FY2024!FY2024.Q1!FY2024.M02', 4, 2, 2, '1', '+', '0', '', '1', 0, '2024-02-01 00:00:00', '2024-02-29 00:00:00', '', '', 'C', '1', '0');
INSERT INTO t_epm_periodmembertree (fid, fmodelid, fdimensionid, fnumber, fname, fsimplename, fshownumber, fparentid, flongnumber, flevel, fdseq, fseq, fisleaf, faggoprt, fmembersource, fdatatype, fisagg, fdatasetid, fstartdate, fenddate, faccounttype, fdrcrdirect, fstatus, fenable, fdisable) VALUES (1206, 1, 102, 'FY2024.M03', 'FY2024 M03', '', 'FY2024.M03', 1202, 'BudgetPeriod!FY2024!FY2024.Q1!FY2024.M03', 4, 3, 3, '1', '+', '0', '', '1', 0, '2024-03-01 00:00:00', '2024-03-31 00:00:00', '', '', 'C', '1', '0');
INSERT INTO t_epm_periodmembertree (fid, fmodelid, fdimensionid, fnumber, fname, fsimplename, fshownumber, fparentid, flongnumber, flevel, fdseq, fseq, fisleaf, faggoprt, fmembersource, fdatatype, fisagg, fdatasetid, fstartdate, fenddate, faccounttype, fdrcrdirect, fstatus, fenable, fdisable) VALUES (1207, 1, 102, 'FY2024.M04', 'FY2024 M04', '', 'FY2024.M04', 1203, 'BudgetPeriod!FY2024!FY2024.Q2!FY2024.M04', 4, 1, 1, '1', '+', '0', '', '1', 0, '2024-04-01 00:00:00', '2024-04-30 00:00:00', '', '', 'C', '1', '0');
INSERT INTO t_epm_periodmembertree (fid, fmodelid, fdimensionid, fnumber, fname, fsimplename, fshownumber, fparentid, flongnumber, flevel, fdseq, fseq, fisleaf, faggoprt, fmembersource, fdatatype, fisagg, fdatasetid, fstartdate, fenddate, faccounttype, fdrcrdirect, fstatus, fenable, fdisable) VALUES (1208, 1, 102, 'FY2024.M05', 'FY2024 M05', '', 'FY2024.M05', 1203, 'BudgetPeriod!FY2024!FY2024.Q2!FY2024.M05', 4, 2, 2, '1', '+', '0', '', '1', 0, '2024-05-01 00:00:00', '2024-05-31 00:00:00', '', '', 'C', '1', '0');
INSERT INTO t_epm_periodmembertree (fid, fmodelid, fdimensionid, fnumber, fname, fsimplename, fshownumber, fparentid, flongnumber, flevel, fdseq, fseq, fisleaf, faggoprt, fmembersource, fdatatype, fisagg, fdatasetid, fstartdate, fenddate, faccounttype, fdrcrdirect, fstatus, fenable, fdisable) VALUES (1209, 1, 102, 'FY2024.M06', 'FY2024 M06', '', 'FY2024.M06', 1203, 'BudgetPeriod!FY2024!FY2024.Q2!FY2024.M06', 4, 3, 3, '1', '+', '0', '', '1', 0, '2024-06-01 00:00:00', '2024-06-30 00:00:00', '', '', 'C', '1', '0');
INSERT INTO t_epm_versionmembertree (fid, fmodelid, fdimensionid, fnumber, fname, fsimplename, fshownumber, fparentid, flongnumber, flevel, fdseq, fseq, fisleaf, faggoprt, fmembersource, fdatatype, fisagg, fdatasetid, fstartdate, fenddate, faccounttype, fdrcrdirect, fstatus, fenable, fdisable) VALUES (1300, 1, 103, 'Version', 'Version', '', 'Version', 0, 'Version', 1, 1, 1, '0', '+', '1', '', '1', 0, NULL, NULL, '', '', 'C', '1', '0');
INSERT INTO t_epm_versionmembertree (fid, fmodelid, fdimensionid, fnumber, fname, fsimplename, fshownumber, fparentid, flongnumber, flevel, fdseq, fseq, fisleaf, faggoprt, fmembersource, fdatatype, fisagg, fdatasetid, fstartdate, fenddate, faccounttype, fdrcrdirect, fstatus, fenable, fdisable) VALUES (1301, 1, 103, 'Budget', 'Budget', '', 'Budget', 1300, 'Version!Budget', 2, 1, 1, '1', '+', '0', '', '1', 0, NULL, NULL, '', '', 'C', '1', '0');
INSERT INTO t_epm_versionmembertree (fid, fmodelid, fdimensionid, fnumber, fname, fsimplename, fshownumber, fparentid, flongnumber, flevel, fdseq, fseq, fisleaf, faggoprt, fmembersource, fdatatype, fisagg, fdatasetid, fstartdate, fenddate, faccounttype, fdrcrdirect, fstatus, fenable, fdisable) VALUES (1302, 1, 103, 'Actual', 'Actual', '', 'Actual', 1300, 'Version!Actual', 2, 2, 2, '1', '+', '0', '', '1', 0, NULL, NULL, '', '', 'C', '1', '0');
INSERT INTO t_epm_currencymembertree (fid, fmodelid, fdimensionid, fnumber, fname, fsimplename, fshownumber, fparentid, flongnumber, flevel, fdseq, fseq, fisleaf, faggoprt, fmembersource, fdatatype, fisagg, fdatasetid, fstartdate, fenddate, faccounttype, fdrcrdirect, fstatus, fenable, fdisable) VALUES (1400, 1, 104, 'Currency', 'Currency', '', 'Currency', 0, 'Currency', 1, 1, 1, '0', '+', '1', '', '1', 0, NULL, NULL, '', '', 'C', '1', '0');
INSERT INTO t_epm_currencymembertree (fid, fmodelid, fdimensionid, fnumber, fname, fsimplename, fshownumber, fparentid, flongnumber, flevel, fdseq, fseq, fisleaf, faggoprt, fmembersource, fdatatype, fisagg, fdatasetid, fstartdate, fenddate, faccounttype, fdrcrdirect, fstatus, fenable, fdisable) VALUES (1401, 1, 104, 'CNY', 'Renminbi', '', 'CNY', 1400, 'Currency!CNY', 2, 1, 1, '1', '+', '0', '', '1', 0, NULL, NULL, '', '', 'C', '1', '0');
INSERT INTO t_epm_currencymembertree (fid, fmodelid, fdimensionid, fnumber, fname, fsimplename, fshownumber, fparentid, flongnumber, flevel, fdseq, fseq, fisleaf, faggoprt, fmembersource, fdatatype, fisagg, fdatasetid, fstartdate, fenddate, faccounttype, fdrcrdirect, fstatus, fenable, fdisable) VALUES (1402, 1, 104, 'USD', 'US dollar', '', 'USD', 1400, 'Currency!USD', 2, 2, 2, '1', '+', '0', '', '1', 0, NULL, NULL, '', '', 'C', '1', '0');
INSERT INTO t_epm_currencymembertree (fid, fmodelid, fdimensionid, fnumber, fname, fsimplename, fshownumber, fparentid, flongnumber, flevel, fdseq, fseq, fisleaf, faggoprt, fmembersource, fdatatype, fisagg, fdatasetid, fstartdate, fenddate, faccounttype, fdrcrdirect, fstatus, fenable, fdisable) VALUES (1403, 1, 104, 'None', 'None', '', 'None', 1400, 'Currency!None', 2, 3, 3, '1', '+', '0', '', '1', 0, NULL, NULL, '', '', 'C', '1', '0');
INSERT INTO t_epm_metricmembertree (fid, fmodelid, fdimensionid, fnumber, fname, fsimplename, fshownumber, fparentid, flongnumber, flevel, fdseq, fseq, fisleaf, faggoprt, fmembersource, fdatatype, fisagg, fdatasetid, fstartdate, fenddate, faccounttype, fdrcrdirect, fstatus, fenable, fdisable) VALUES (1500, 1, 105, 'Metric', 'Metric', '', 'Metric', 0, 'Metric', 1, 1, 1, '0', '+', '1', '1', '1', 0, NULL, NULL, '', '', 'C', '1', '0');
INSERT INTO t_epm_metricmembertree (fid, fmodelid, fdimensionid, fnumber, fname, fsimplename, fshownumber, fparentid, flongnumber, flevel, fdseq, fseq, fisleaf, faggoprt, fmembersource, fdatatype, fisagg, fdatasetid, fstartdate, fenddate, faccounttype, fdrcrdirect, fstatus, fenable, fdisable) VALUES (1501, 1, 105, 'Money', 'Money', '', 'Money', 1500, 'Metric!Money', 2, 1, 1, '1', '+', '0', '1', '1', 0, NULL, NULL, '', '', 'C', '1', '0');
INSERT INTO t_epm_metricmembertree (fid, fmodelid, fdimensionid, fnumber, fname, fsimplename, fshownumber, fparentid, flongnumber, flevel, fdseq, fseq, fisleaf, faggoprt, fmembersource, fdatatype, fisagg, fdatasetid, fstartdate, fenddate, faccounttype, fdrcrdirect, fstatus, fenable, fdisable) VALUES (1502, 1, 105, 'Qty', 'Quantity', '', 'Qty', 1500, 'Metric!Qty', 2, 2, 2, '1', '+', '0', '2', '1', 0, NULL, NULL, '', '', 'C', '1', '0');
INSERT INTO t_epm_metricmembertree (fid, fmodelid, fdimensionid, fnumber, fname, fsimplename, fshownumber, fparentid, flongnumber, flevel, fdseq, fseq, fisleaf, faggoprt, fmembersource, fdatatype, fisagg, fdatasetid, fstartdate, fenddate, faccounttype, fdrcrdirect, fstatus, fenable, fdisable) VALUES (1503, 1, 105, 'Price', 'Price', '', 'Price', 1500, 'Metric!Price', 2, 3, 3, '1', '+', '0', '3', '0', 0, NULL, NULL, '', '', 'C', '1', '0');
INSERT INTO t_epm_metricmembertree (fid, fmodelid, fdimensionid, fnumber, fname, fsimplename, fshownumber, fparentid, flongnumber, flevel, fdseq, fseq, fisleaf, faggoprt, fmembersource, fdatatype, fisagg, fdatasetid, fstartdate, fenddate, faccounttype, fdrcrdirect, fstatus, fenable, fdisable) VALUES (1504, 1, 105, 'Remark', 'Remark', '', 'Remark', 1500, 'Metric!Remark', 2, 4, 4, '1', '+', '0', '5', '0', 0, NULL, NULL, '', '', 'C', '1', '0');
INSERT INTO t_epm_audittrialmembertree (fid, fmodelid, fdimensionid, fnumber, fname, fsimplename, fshownumber, fparentid, flongnumber, flevel, fdseq, fseq, fisleaf, faggoprt, fmembersource, fdatatype, fisagg, fdatasetid, fstartdate, fenddate, faccounttype, fdrcrdirect, fstatus, fenable, fdisable) VALUES (1600, 1, 106, 'AuditTrail', 'AuditTrail', '', 'AuditTrail', 0, 'AuditTrail', 1, 1, 1, '0', '+', '1', '', '1', 0, NULL, NULL, '', '', 'C', '1', '0');
INSERT INTO t_epm_audittrialmembertree (fid, fmodelid, fdimensionid, fnumber, fname, fsimplename, fshownumber, fparentid, flongnumber, flevel, fdseq, fseq, fisleaf, faggoprt, fmembersource, fdatatype, fisagg, fdatasetid, fstartdate, fenddate, faccounttype, fdrcrdirect, fstatus, fenable, fdisable) VALUES (1601, 1, 106, 'EntityInput', 'Entity input', '', 'EntityInput', 1600, 'AuditTrail!EntityInput', 2, 1, 1, '1', '+', '0', '', '1', 0, NULL, NULL, '', '', 'C', '1', '0');
INSERT INTO t_epm_audittrialmembertree (fid, fmodelid, fdimensionid, fnumber, fname, fsimplename, fshownumber, fparentid, flongnumber, flevel, fdseq, fseq, fisleaf, faggoprt, fmembersource, fdatatype, fisagg, fdatasetid, fstartdate, fenddate, faccounttype, fdrcrdirect, fstatus, fenable, fdisable) VALUES (1602, 1, 106, 'None', 'None', '', 'None', 1600, 'AuditTrail!None', 2, 2, 2, '1', '+', '0', '', '1', 0, NULL, NULL, '', '', 'C', '1', '0');
INSERT INTO t_epm_changetypemembertree (fid, fmodelid, fdimensionid, fnumber, fname, fsimplename, fshownumber, fparentid, flongnumber, flevel, fdseq, fseq, fisleaf, faggoprt, fmembersource, fdatatype, fisagg, fdatasetid, fstartdate, fenddate, faccounttype, fdrcrdirect, fstatus, fenable, fdisable) VALUES (1700, 1, 107, 'ChangeType', 'ChangeType', '', 'ChangeType', 0, 'ChangeType', 1, 1, 1, '0', '+', '1', '', '1', 0, NULL, NULL, '', '', 'C', '1', '0');
INSERT INTO t_epm_changetypemembertree (fid, fmodelid, fdimensionid, fnumber, fname, fsimplename, fshownumber, fparentid, flongnumber, flevel, fdseq, fseq, fisleaf, faggoprt, fmembersource, fdatatype, fisagg, fdatasetid, fstartdate, fenddate, faccounttype, fdrcrdirect, fstatus, fenable, fdisable) VALUES (1701, 1, 107, 'CurrentPeriod', 'Current period', '', 'CurrentPeriod', 1700, 'ChangeType!CurrentPeriod', 2, 1, 1, '1', '+', '0', '', '1', 0, NULL, NULL, '', '', 'C', '1', '0');
INSERT INTO t_epm_changetypemembertree (fid, fmodelid, fdimensionid, fnumber, fname, fsimplename, fshownumber, fparentid, flongnumber, flevel, fdseq, fseq, fisleaf, faggoprt, fmembersource, fdatatype, fisagg, fdatasetid, fstartdate, fenddate, faccounttype, fdrcrdirect, fstatus, fenable, fdisable) VALUES (1702, 1, 107, 'None', 'None', '', 'None', 1700, 'ChangeType!None', 2, 2, 2, '1', '+', '0', '', '1', 0, NULL, NULL, '', '', 'C', '1', '0');
INSERT INTO t_epm_datatypemembertree (fid, fmodelid, fdimensionid, fnumber, fname, fsimplename, fshownumber, fparentid, flongnumber, flevel, fdseq, fseq, fisleaf, faggoprt, fmembersource, fdatatype, fisagg, fdatasetid, fstartdate, fenddate, faccounttype, fdrcrdirect, fstatus, fenable, fdisable) VALUES (1800, 1, 108, 'DataType', 'DataType', '', 'DataType', 0, 'DataType', 1, 1, 1, '0', '+', '1', '', '1', 0, NULL, NULL, '', '', 'C', '1', '0');
INSERT INTO t_epm_datatypemembertree (fid, fmodelid, fdimensionid, fnumber, fname, fsimplename, fshownumber, fparentid, flongnumber, flevel, fdseq, fseq, fisleaf, faggoprt, fmembersource, fdatatype, fisagg, fdatasetid, fstartdate, fenddate, faccounttype, fdrcrdirect, fstatus, fenable, fdisable) VALUES (1801, 1, 108, 'Budget', 'Budget data', '', 'Budget', 1800, 'DataType!Budget', 2, 1, 1, '1', '+', '0', '', '1', 0, NULL, NULL, '', '', 'C', '1', '0');
INSERT INTO t_epm_datatypemembertree (fid, fmodelid, fdimensionid, fnumber, fname, fsimplename, fshownumber, fparentid, flongnumber, flevel, fdseq, fseq, fisleaf, faggoprt, fmembersource, fdatatype, fisagg, fdatasetid, fstartdate, fenddate, faccounttype, fdrcrdirect, fstatus, fenable, fdisable) VALUES (1802, 1, 108, 'Actual', 'Actual data', '', 'Actual', 1800, 'DataType!Actual', 2, 2, 2, '1', '+', '0', '', '1', 0, NULL, NULL, '', '', 'C', '1', '0');
INSERT INTO t_epm_userdefinedmembertree (fid, fmodelid, fdimensionid, fnumber, fname, fsimplename, fshownumber, fparentid, flongnumber, flevel, fdseq, fseq, fisleaf, faggoprt, fmembersource, fdatatype, fisagg, fdatasetid, fstartdate, fenddate, faccounttype, fdrcrdirect, fstatus, fenable, fdisable) VALUES (1900, 1, 109, 'Product', 'Product', 'Product', 'Product', 0, 'Product', 1, 1, 1, '0', '+', '1', '', '1', 0, NULL, NULL, '', '', 'C', '1', '0');
INSERT INTO t_epm_userdefinedmembertree (fid, fmodelid, fdimensionid, fnumber, fname, fsimplename, fshownumber, fparentid, flongnumber, flevel, fdseq, fseq, fisleaf, faggoprt, fmembersource, fdatatype, fisagg, fdatasetid, fstartdate, fenddate, faccounttype, fdrcrdirect, fstatus, fenable, fdisable) VALUES (1901, 1, 109, 'P01', 'Product group 1', 'Product group 1', 'P01', 1900, 'Product!P01', 2, 1, 1, '0', '+', '0', '', '1', 0, NULL, NULL, '', '', 'C', '1', '0');
INSERT INTO t_epm_userdefinedmembertree (fid, fmodelid, fdimensionid, fnumber, fname, fsimplename, fshownumber, fparentid, flongnumber, flevel, fdseq, fseq, fisleaf, faggoprt, fmembersource, fdatatype, fisagg, fdatasetid, fstartdate, fenddate, faccounttype, fdrcrdirect, fstatus, fenable, fdisable) VALUES (1902, 1, 109, 'P011', 'Product 11', 'Product 11', 'P011', 1901, 'Product!P01!P011', 3, 1, 1, '1', '+', '0', '', '1', 0, NULL, NULL, '', '', 'C', '1', '0');
INSERT INTO t_epm_userdefinedmembertree (fid, fmodelid, fdimensionid, fnumber, fname, fsimplename, fshownumber, fparentid, flongnumber, flevel, fdseq, fseq, fisleaf, faggoprt, fmembersource, fdatatype, fisagg, fdatasetid, fstartdate, fenddate, faccounttype, fdrcrdirect, fstatus, fenable, fdisable) VALUES (1903, 1, 109, 'P012', 'Product 12', 'Product 12', 'P012', 1901, 'Product!P01!P012', 3, 2, 2, '1', '+', '0', '', '1', 0, NULL, NULL, '', '', 'C', '1', '0');
INSERT INTO t_epm_userdefinedmembertree (fid, fmodelid, fdimensionid, fnumber, fname, fsimplename, fshownumber, fparentid, flongnumber, flevel, fdseq, fseq, fisleaf, faggoprt, fmembersource, fdatatype, fisagg, fdatasetid, fstartdate, fenddate, faccounttype, fdrcrdirect, fstatus, fenable, fdisable) VALUES (1904, 1, 109, 'P02', 'Product 2', 'Product 2', 'P02', 1900, 'Product!P02', 2, 2, 2, '1', '+', '0', '', '1', 0, NULL, NULL, '', '', 'C', '1', '0');
INSERT INTO t_epm_userdefinedmembertree (fid, fmodelid, fdimensionid, fnumber, fname, fsimplename, fshownumber, fparentid, flongnumber, flevel, fdseq, fseq, fisleaf, faggoprt, fmembersource, fdatatype, fisagg, fdatasetid, fstartdate, fenddate, faccounttype, fdrcrdirect, fstatus, fenable, fdisable) VALUES (1905, 1, 109, 'None', 'None', 'None', 'None', 1900, 'Product!None', 2, 3, 3, '1', '+', '0', '', '1', 0, NULL, NULL, '', '', 'C', '1', '0');
INSERT INTO t_epm_accountmembertree_entryentity (fentryid, fid, fseq, fmetricid) VALUES (2000, 1101, 1, 1501);
INSERT INTO t_epm_accountmembertree_entryentity (fentryid, fid, fseq, fmetricid) VALUES (2001, 1102, 2, 1501);
INSERT INTO t_epm_accountmembertree_entryentity (fentryid, fid, fseq, fmetricid) VALUES (2002, 1103, 3, 1501);
INSERT INTO t_epm_accountmembertree_entryentity (fentryid, fid, fseq, fmetricid) VALUES (2003, 1104, 4, 1501);
INSERT INTO t_epm_accountmembertree_entryentity (fentryid, fid, fseq, fmetricid) VALUES (2004, 1105, 5, 1501);
INSERT INTO t_eb_dimensionview_group (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, ftype, fdefaultviewid, fsource) VALUES (300, 1, 100, 'VG01', 'Entity views', 0, '1', 310, '0');
INSERT INTO t_eb_dimensionview (fid, fmodelid, fdimensionid, fnumber, fname, fviewgroupid, fparentid, flongnumber, flevel, fdseq, fisleaf, fsource, fusage) VALUES (310, 1, 100, 'V01', 'Management view', 300, 0, '!V01', 1, 1, '1', '0', '0');
INSERT INTO t_eb_viewmember (fid, fmodelid, fdimensionid, fviewid, fmemberid, fnumber, fname, fshownumber, fparentid, flongnumber, flevel, fdseq, fisleaf, faggoprt, fmembersource) VALUES (320, 1, 100, 310, 1000, 'Entity', 'Entity', 'Entity', 0, 'Entity', 1, 1, '0', '+', '0');
INSERT INTO t_eb_viewmember (fid, fmodelid, fdimensionid, fviewid, fmemberid, fnumber, fname, fshownumber, fparentid, flongnumber, flevel, fdseq, fisleaf, faggoprt, fmembersource) VALUES (321, 1, 100, 310, 1001, 'E01', 'Head office', 'E01', 320, 'Entity!E01', 2, 1, '1', '+', '1');
INSERT INTO t_eb_viewmember (fid, fmodelid, fdimensionid, fviewid, fmemberid, fnumber, fname, fshownumber, fparentid, flongnumber, flevel, fdseq, fisleaf, faggoprt, fmembersource) VALUES (322, 1, 100, 310, 1002, 'E02', 'Branch', 'E02', 320, 'Entity!E02', 2, 2, '1', '+', '1');
INSERT INTO t_eb_viewmember (fid, fmodelid, fdimensionid, fviewid, fmemberid, fnumber, fname, fshownumber, fparentid, flongnumber, flevel, fdseq, fisleaf, faggoprt, fmembersource) VALUES (323, 1, 100, 310, 1003, 'None', 'None', 'None', 320, 'Entity!None', 2, 3, '1', '+', '1');
INSERT INTO t_eb_businessmodel (fid, fmodelid, fnumber, fname) VALUES (600, 1, 'BM01', 'Budget business model');
INSERT INTO t_eb_dataset (fid, fmodelid, fnumber, fname, fbusinessmodelid) VALUES (500, 1, 'DS01', 'Budget dataset', 600);
INSERT INTO t_eb_businessmodeldim (fid, fbusinessmodelid, fdimensionid, fviewid, fseq) VALUES (610, 600, 100, 310, 1);
INSERT INTO t_eb_datasetdim (fid, fdatasetid, fdimensionid, fseq) VALUES (510, 500, 100, 1);
INSERT INTO t_eb_businessmodeldim (fid, fbusinessmodelid, fdimensionid, fviewid, fseq) VALUES (611, 600, 101, 0, 2);
INSERT INTO t_eb_datasetdim (fid, fdatasetid, fdimensionid, fseq) VALUES (511, 500, 101, 2);
INSERT INTO t_eb_businessmodeldim (fid, fbusinessmodelid, fdimensionid, fviewid, fseq) VALUES (612, 600, 102, 0, 3);
INSERT INTO t_eb_datasetdim (fid, fdatasetid, fdimensionid, fseq) VALUES (512, 500, 102, 3);
INSERT INTO t_eb_businessmodeldim (fid, fbusinessmodelid, fdimensionid, fviewid, fseq) VALUES (613, 600, 103, 0, 4);
INSERT INTO t_eb_datasetdim (fid, fdatasetid, fdimensionid, fseq) VALUES (513, 500, 103, 4);
INSERT INTO t_eb_businessmodeldim (fid, fbusinessmodelid, fdimensionid, fviewid, fseq) VALUES (614, 600, 104, 0, 5);
INSERT INTO t_eb_datasetdim (fid, fdatasetid, fdimensionid, fseq) VALUES (514, 500, 104, 5);
INSERT INTO t_eb_businessmodeldim (fid, fbusinessmodelid, fdimensionid, fviewid, fseq) VALUES (615, 600, 105, 0, 6);
INSERT INTO t_eb_datasetdim (fid, fdatasetid, fdimensionid, fseq) VALUES (515, 500, 105, 6);
INSERT INTO t_eb_businessmodeldim (fid, fbusinessmodelid, fdimensionid, fviewid, fseq) VALUES (616, 600, 106, 0, 7);
INSERT INTO t_eb_datasetdim (fid, fdatasetid, fdimensionid, fseq) VALUES (516, 500, 106, 7);
INSERT INTO t_eb_businessmodeldim (fid, fbusinessmodelid, fdimensionid, fviewid, fseq) VALUES (617, 600, 107, 0, 8);
INSERT INTO t_eb_datasetdim (fid, fdatasetid, fdimensionid, fseq) VALUES (517, 500, 107, 8);
INSERT INTO t_eb_businessmodeldim (fid, fbusinessmodelid, fdimensionid, fviewid, fseq) VALUES (618, 600, 108, 0, 9);
INSERT INTO t_eb_datasetdim (fid, fdatasetid, fdimensionid, fseq) VALUES (518, 500, 108, 9);
INSERT INTO t_eb_businessmodeldim (fid, fbusinessmodelid, fdimensionid, fviewid, fseq) VALUES (619, 600, 109, 0, 10);
INSERT INTO t_eb_datasetdim (fid, fdatasetid, fdimensionid, fseq) VALUES (519, 500, 109, 10);
INSERT INTO t_eb_customproperty (fid, fmodelid, fdimensionid, fnumber, fname, fdseq) VALUES (700, 1, 109, 'Color', 'Color', 1);
INSERT INTO t_eb_custompropertyvalue (fid, fmodelid, fpropertyid, fnumber, fname, fseq) VALUES (710, 1, 700, 'Red', 'Red', 1);
INSERT INTO t_eb_custompropertyvalue (fid, fmodelid, fpropertyid, fnumber, fname, fseq) VALUES (711, 1, 700, 'Blue', 'Blue', 2);
INSERT INTO t_epm_userdefinedmembertree_propertyentry (fentryid, fid, fseq, fpropertyvalueid) VALUES (720, 1902, 1, 710);
INSERT INTO t_epm_userdefinedmembertree_propertyentry (fentryid, fid, fseq, fpropertyvalueid) VALUES (721, 1903, 1, 711);

-- Accounts of the demo rules (leaves under the Account root), each with metric Money (the entry entryentity of the member).
INSERT INTO t_epm_accountmembertree (fid, fmodelid, fdimensionid, fnumber, fname, fsimplename, fshownumber, fparentid, flongnumber, flevel, fdseq, fseq, fisleaf, faggoprt, fmembersource, fdatatype, fisagg, fdatasetid, fstartdate, fenddate, faccounttype, fdrcrdirect, fstatus, fenable, fdisable) VALUES (1111, 1, 101, 'ACC01', 'Account 1', 'Account 1', 'ACC01', 1100, 'Account!ACC01', 2, 4, 4, '1', '+', '0', '', '1', 500, NULL, NULL, '50', '1', 'C', '1', '0');
INSERT INTO t_epm_accountmembertree_entryentity (fentryid, fid, fseq, fmetricid) VALUES (2011, 1111, 6, 1501);
INSERT INTO t_epm_accountmembertree (fid, fmodelid, fdimensionid, fnumber, fname, fsimplename, fshownumber, fparentid, flongnumber, flevel, fdseq, fseq, fisleaf, faggoprt, fmembersource, fdatatype, fisagg, fdatasetid, fstartdate, fenddate, faccounttype, fdrcrdirect, fstatus, fenable, fdisable) VALUES (1112, 1, 101, 'ACC02', 'Account 2', 'Account 2', 'ACC02', 1100, 'Account!ACC02', 2, 5, 5, '1', '+', '0', '', '1', 500, NULL, NULL, '50', '1', 'C', '1', '0');
INSERT INTO t_epm_accountmembertree_entryentity (fentryid, fid, fseq, fmetricid) VALUES (2012, 1112, 7, 1501);
INSERT INTO t_epm_accountmembertree (fid, fmodelid, fdimensionid, fnumber, fname, fsimplename, fshownumber, fparentid, flongnumber, flevel, fdseq, fseq, fisleaf, faggoprt, fmembersource, fdatatype, fisagg, fdatasetid, fstartdate, fenddate, faccounttype, fdrcrdirect, fstatus, fenable, fdisable) VALUES (1113, 1, 101, 'ACC03', 'Account 3', 'Account 3', 'ACC03', 1100, 'Account!ACC03', 2, 6, 6, '1', '+', '0', '', '1', 500, NULL, NULL, '50', '1', 'C', '1', '0');
INSERT INTO t_epm_accountmembertree_entryentity (fentryid, fid, fseq, fmetricid) VALUES (2013, 1113, 8, 1501);
INSERT INTO t_epm_accountmembertree (fid, fmodelid, fdimensionid, fnumber, fname, fsimplename, fshownumber, fparentid, flongnumber, flevel, fdseq, fseq, fisleaf, faggoprt, fmembersource, fdatatype, fisagg, fdatasetid, fstartdate, fenddate, faccounttype, fdrcrdirect, fstatus, fenable, fdisable) VALUES (1114, 1, 101, 'ACC04', 'Account 4', 'Account 4', 'ACC04', 1100, 'Account!ACC04', 2, 7, 7, '1', '+', '0', '', '1', 500, NULL, NULL, '50', '1', 'C', '1', '0');
INSERT INTO t_epm_accountmembertree_entryentity (fentryid, fid, fseq, fmetricid) VALUES (2014, 1114, 9, 1501);
INSERT INTO t_epm_accountmembertree (fid, fmodelid, fdimensionid, fnumber, fname, fsimplename, fshownumber, fparentid, flongnumber, flevel, fdseq, fseq, fisleaf, faggoprt, fmembersource, fdatatype, fisagg, fdatasetid, fstartdate, fenddate, faccounttype, fdrcrdirect, fstatus, fenable, fdisable) VALUES (1115, 1, 101, 'ACC05', 'Account 5', 'Account 5', 'ACC05', 1100, 'Account!ACC05', 2, 8, 8, '1', '+', '0', '', '1', 500, NULL, NULL, '50', '1', 'C', '1', '0');
INSERT INTO t_epm_accountmembertree_entryentity (fentryid, fid, fseq, fmetricid) VALUES (2015, 1115, 10, 1501);
INSERT INTO t_epm_accountmembertree (fid, fmodelid, fdimensionid, fnumber, fname, fsimplename, fshownumber, fparentid, flongnumber, flevel, fdseq, fseq, fisleaf, faggoprt, fmembersource, fdatatype, fisagg, fdatasetid, fstartdate, fenddate, faccounttype, fdrcrdirect, fstatus, fenable, fdisable) VALUES (1116, 1, 101, 'ACC06', 'Account 6', 'Account 6', 'ACC06', 1100, 'Account!ACC06', 2, 9, 9, '1', '+', '0', '', '1', 500, NULL, NULL, '50', '1', 'C', '1', '0');
INSERT INTO t_epm_accountmembertree_entryentity (fentryid, fid, fseq, fmetricid) VALUES (2016, 1116, 11, 1501);
INSERT INTO t_epm_accountmembertree (fid, fmodelid, fdimensionid, fnumber, fname, fsimplename, fshownumber, fparentid, flongnumber, flevel, fdseq, fseq, fisleaf, faggoprt, fmembersource, fdatatype, fisagg, fdatasetid, fstartdate, fenddate, faccounttype, fdrcrdirect, fstatus, fenable, fdisable) VALUES (1117, 1, 101, 'ACC07', 'Account 7', 'Account 7', 'ACC07', 1100, 'Account!ACC07', 2, 10, 10, '1', '+', '0', '', '1', 500, NULL, NULL, '50', '1', 'C', '1', '0');
INSERT INTO t_epm_accountmembertree_entryentity (fentryid, fid, fseq, fmetricid) VALUES (2017, 1117, 12, 1501);
INSERT INTO t_epm_accountmembertree (fid, fmodelid, fdimensionid, fnumber, fname, fsimplename, fshownumber, fparentid, flongnumber, flevel, fdseq, fseq, fisleaf, faggoprt, fmembersource, fdatatype, fisagg, fdatasetid, fstartdate, fenddate, faccounttype, fdrcrdirect, fstatus, fenable, fdisable) VALUES (1118, 1, 101, 'ACC08', 'Account 8', 'Account 8', 'ACC08', 1100, 'Account!ACC08', 2, 11, 11, '1', '+', '0', '', '1', 500, NULL, NULL, '50', '1', 'C', '1', '0');
INSERT INTO t_epm_accountmembertree_entryentity (fentryid, fid, fseq, fmetricid) VALUES (2018, 1118, 13, 1501);

-- The demo rules (ids 20000-20999) over accounts ACC01..ACC08, metric Money, entity E01, and the
-- period variable "LastPeriod" (offset -1). Dimension and business-model ids are looked up by number. The rules are stored in the old form (no ruleview, no view ids), so the first
-- listRule runs UpdateOldRuleService, which fills them from the business model's default views.
-- Usage scope: one condition per dimension with views other than the main dimension (Account).

INSERT INTO t_eb_periodvariable (fid, fmodelid, fdimensionid, fnumber, fname, foffset)
VALUES (20900, 1, (SELECT fid FROM t_epm_dimension WHERE fmodelid = 1 AND fnumber = 'BudgetPeriod'), 'LastPeriod', 'Last period', -1);

-- R1 plain arithmetic: ACC03 = ACC01 + ACC02 (OLAP-server path)
-- R2 function: ACC04 = @Max(ACC01, ACC02) (engine path)
-- R3 IF: ACC05 = IF(ACC01 > 100, ACC01, ACC02) (engine path)
-- R4 period offset: ACC06 = ACC01 of the previous period * 1.1 (k1 is a period variable)
-- R5, R6 chained: ACC07 = ACC03 * 2 (reads R1's left), ACC08 = ACC07 + ACC01 (reads R5's left)
INSERT INTO t_eb_bizruleset (fid, fmodelid, fnumber, fname, fruletype, fusescope, fstatus, fexecuterange,
    fformulastring, fformulastringforparse, fperiodoffset, fsuccessors, fbizctrlrangeid, fmaindimensionid, fruleview)
SELECT 20001 + x.seq, 1, x.num, x.nm, '0',
    '[{"dimensionNumber":"Entity","memberList":[{"number":"E01","range":"10"}]},{"dimensionNumber":"Metric","memberList":[{"number":"Money","range":"10"}]}]',
    TRUE, 'LEAF', x.f, x.f, x.po, x.suc,
    (SELECT MIN(fid) FROM t_eb_businessmodel WHERE fmodelid = 1),
    (SELECT fid FROM t_epm_dimension WHERE fmodelid = 1 AND fnumber = 'Account'), NULL
FROM (VALUES
    (0, 'R1', 'Plain sum', 'MBR:[k0] = MBR:[k1] + MBR:[k2]', NULL, '20005'),
    (1, 'R2', 'Max', 'MBR:[k0] = @Max(MBR:[k1], MBR:[k2])', NULL, NULL),
    (2, 'R3', 'If', 'MBR:[k0] = IF(MBR:[k1] > 100, MBR:[k1], MBR:[k2])', NULL, NULL),
    (3, 'R4', 'Previous period', 'MBR:[k0] = MBR:[k1] * 1.1', '{"k1":20900}', NULL),
    (4, 'R5', 'Chain 1', 'MBR:[k0] = MBR:[k1] * 2', NULL, '20006'),
    (5, 'R6', 'Chain 2', 'MBR:[k0] = MBR:[k1] + MBR:[k2]', NULL, NULL)
) AS x(seq, num, nm, f, po, suc);

INSERT INTO t_eb_bizrulesetacc (fid, fruleid, fisleft, fmemberkey, faggtype, fperiodshift, fdimenstionjsonfix) VALUES
(20101, 20001, TRUE,  'k0', 0, FALSE, '[{"dimNumber":"Account","number":"ACC03"}]'),
(20102, 20001, FALSE, 'k1', 0, FALSE, '[{"dimNumber":"Account","number":"ACC01"}]'),
(20103, 20001, FALSE, 'k2', 0, FALSE, '[{"dimNumber":"Account","number":"ACC02"}]'),
(20111, 20002, TRUE,  'k0', 0, FALSE, '[{"dimNumber":"Account","number":"ACC04"}]'),
(20112, 20002, FALSE, 'k1', 0, FALSE, '[{"dimNumber":"Account","number":"ACC01"}]'),
(20113, 20002, FALSE, 'k2', 0, FALSE, '[{"dimNumber":"Account","number":"ACC02"}]'),
(20121, 20003, TRUE,  'k0', 0, FALSE, '[{"dimNumber":"Account","number":"ACC05"}]'),
(20122, 20003, FALSE, 'k1', 0, FALSE, '[{"dimNumber":"Account","number":"ACC01"}]'),
(20123, 20003, FALSE, 'k2', 0, FALSE, '[{"dimNumber":"Account","number":"ACC02"}]'),
(20131, 20004, TRUE,  'k0', 0, FALSE, '[{"dimNumber":"Account","number":"ACC06"}]'),
(20132, 20004, FALSE, 'k1', 0, FALSE, '[{"dimNumber":"Account","number":"ACC01"},{"dimNumber":"BudgetPeriod","number":"LastPeriod","variable":true}]'),
(20141, 20005, TRUE,  'k0', 0, FALSE, '[{"dimNumber":"Account","number":"ACC07"}]'),
(20142, 20005, FALSE, 'k1', 0, FALSE, '[{"dimNumber":"Account","number":"ACC03"}]'),
(20151, 20006, TRUE,  'k0', 0, FALSE, '[{"dimNumber":"Account","number":"ACC08"}]'),
(20152, 20006, FALSE, 'k1', 0, FALSE, '[{"dimNumber":"Account","number":"ACC07"}]'),
(20153, 20006, FALSE, 'k2', 0, FALSE, '[{"dimNumber":"Account","number":"ACC01"}]');

-- A report template that runs its rules when opened, bound to the chained rules R1, R5, R6.
INSERT INTO t_eb_templateentity (fid, fmodelid, fnumber, fname, frunrulewhenopen, frunexaminewhenopen)
VALUES (20500, 1, 'T01', 'Demo report', TRUE, FALSE);
INSERT INTO t_eb_leafbizruletemplatedis (fid, fbizruleid, ftemplateid) VALUES
(20501, 20001, 20500), (20502, 20005, 20500), (20503, 20006, 20500);

-- calculation --
-- The demo rules' usage scope also names the user-defined dimension Product (all its members): listRule
-- refuses a rule whose scope leaves out a dataset dimension that has views.
UPDATE t_eb_bizruleset SET fusescope = '[{"dimensionNumber":"Entity","memberList":[{"number":"E01","range":"10"}]},{"dimensionNumber":"Metric","memberList":[{"number":"Money","range":"10"}]},{"dimensionNumber":"Product","memberList":[{"number":"Product","range":"50"}]}]'
WHERE fmodelid = 1 AND fid BETWEEN 20001 AND 20006 AND fusescope NOT LIKE '%"Product"%';
-- A second user with member permissions on Entity: READ on E02, WRITE (which includes READ) on E01.
INSERT INTO t_bos_user (fid, fnumber, fname) VALUES (35001, 'calcperm', 'Permission demo user');
INSERT INTO t_eb_memberperm (fid, fmodelid, fuserid, fdimensionid, fviewid, fmemberid, fpermtype, fbizmodelid) VALUES
(35002, 1, 35001, 100, 0, 1002, 'READ', 0),
(35003, 1, 35001, 100, 0, 1001, 'WRITE', 0);
-- The engine reads a date of every budget period member (AlgoMdxEngine, column fdate): the root's is its first day.
UPDATE t_epm_periodmembertree SET fstartdate = '2024-01-01 00:00:00', fenddate = '2024-12-31 00:00:00' WHERE fid = 1200 AND fstartdate IS NULL;

-- formula --
-- The demo rules' member JSON also carries each dimension's short number, as the rule editor stores it: the MDX of a
-- rule member (MdxMemberExpr.toMdx) writes it before the account's long number.
UPDATE t_eb_bizrulesetacc SET fdimenstionjsonfix = REPLACE(REPLACE(fdimenstionjsonfix,
    '"dimNumber":"Account",', '"dimNumber":"Account","dimShortNumber":"A",'),
    '"dimNumber":"BudgetPeriod",', '"dimNumber":"BudgetPeriod","dimShortNumber":"BP",')
WHERE fruleid BETWEEN 20001 AND 20006 AND fdimenstionjsonfix NOT LIKE '%dimShortNumber%';

-- reports --
-- A second report template that does not run its rules when opened (run-rule flag off), bound to R1.
INSERT INTO t_eb_templateentity (fid, fmodelid, fnumber, fname, frunrulewhenopen, frunexaminewhenopen)
VALUES (36000, 1, 'T02', 'Report without rules on open', FALSE, TRUE);
INSERT INTO t_eb_leafbizruletemplatedis (fid, fbizruleid, ftemplateid) VALUES (36001, 20001, 36000);

-- rules --
-- R7 (ids 34000-34999), a not-leaf rule on the non-aggregated metric Price that reads the aggregated
-- metric Money: A03's Price = A02's Money / 100, on the Entity total. The rule execution cache keeps
-- rules of this kind (left metric not aggregated, a right item on an aggregated one); CheckRuleSimpleUtils
-- sends not-leaf rules to the engine.
INSERT INTO t_eb_bizruleset (fid, fmodelid, fnumber, fname, fruletype, fusescope, fstatus, fexecuterange,
    fformulastring, fformulastringforparse, fperiodoffset, fsuccessors, fbizctrlrangeid, fmaindimensionid, fruleview)
VALUES (34001, 1, 'R7', 'Price from cost', '0',
    '[{"dimensionNumber":"Entity","memberList":[{"number":"Entity","range":"10"}]},{"dimensionNumber":"Metric","memberList":[{"number":"Price","range":"10"}]},{"dimensionNumber":"Product","memberList":[{"number":"P02","range":"10"}]}]',
    TRUE, 'NOTLEAF', 'MBR:[k0] = MBR:[k1] / 100', 'MBR:[k0] = MBR:[k1] / 100', NULL, NULL, 600, 101, NULL);
INSERT INTO t_eb_bizrulesetacc (fid, fruleid, fisleft, fmemberkey, faggtype, fperiodshift, fdimenstionjsonfix) VALUES
(34011, 34001, TRUE,  'k0', 0, FALSE, '[{"dimNumber":"Account","number":"A03"}]'),
(34012, 34001, FALSE, 'k1', 0, FALSE, '[{"dimNumber":"Account","number":"A02"},{"dimNumber":"Metric","number":"Money"}]');

-- views (member import) --
-- A view of the Account and of the Product dimension (ids 31950-31999): in a non-EB model the member import writes the
-- view members of every dimension that has views (not View.NoViewDimNums), so it needs a view to import into.
INSERT INTO t_eb_dimensionview_group (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, ftype, fdefaultviewid, fsource) VALUES (31950, 1, 101, 'VGA1', 'Account views', 0, '1', 31951, '0');
INSERT INTO t_eb_dimensionview (fid, fmodelid, fdimensionid, fnumber, fname, fviewgroupid, fparentid, flongnumber, flevel, fdseq, fisleaf, fsource, fusage) VALUES (31951, 1, 101, 'VA1', 'Account view', 31950, 0, '!VA1', 1, 1, '1', '0', '0');
INSERT INTO t_eb_viewmember (fid, fmodelid, fdimensionid, fviewid, fmemberid, fnumber, fname, fshownumber, fparentid, flongnumber, flevel, fdseq, fisleaf, faggoprt, fmembersource) VALUES
(31952, 1, 101, 31951, 1100, 'Account', 'Account', 'Account', 0, 'Account', 1, 1, '0', '+', '0'),
(31953, 1, 101, 31951, 1101, 'A01', 'Revenue', 'A01', 31952, 'Account!A01', 2, 1, '0', '+', '1'),
(31954, 1, 101, 31951, 1102, 'A011', 'Product revenue', 'A011', 31953, 'Account!A01!A011', 3, 1, '1', '+', '1'),
(31955, 1, 101, 31951, 1103, 'A012', 'Service revenue', 'A012', 31953, 'Account!A01!A012', 3, 2, '1', '+', '1'),
(31956, 1, 101, 31951, 1104, 'A02', 'Cost', 'A02', 31952, 'Account!A02', 2, 2, '1', '-', '1');
INSERT INTO t_eb_dimensionview_group (fid, fmodelid, fdimensionid, fnumber, fname, fparentid, ftype, fdefaultviewid, fsource) VALUES (31960, 1, 109, 'VGP1', 'Product views', 0, '1', 31961, '0');
INSERT INTO t_eb_dimensionview (fid, fmodelid, fdimensionid, fnumber, fname, fviewgroupid, fparentid, flongnumber, flevel, fdseq, fisleaf, fsource, fusage) VALUES (31961, 1, 109, 'VP1', 'Product view', 31960, 0, '!VP1', 1, 1, '1', '0', '0');
INSERT INTO t_eb_viewmember (fid, fmodelid, fdimensionid, fviewid, fmemberid, fnumber, fname, fshownumber, fparentid, flongnumber, flevel, fdseq, fisleaf, faggoprt, fmembersource) VALUES
(31962, 1, 109, 31961, 1900, 'Product', 'Product', 'Product', 0, 'Product', 1, 1, '0', '+', '0'),
(31963, 1, 109, 31961, 1901, 'P01', 'Product group 1', 'P01', 31962, 'Product!P01', 2, 1, '0', '+', '1'),
(31964, 1, 109, 31961, 1902, 'P011', 'Product 11', 'P011', 31963, 'Product!P01!P011', 3, 1, '1', '+', '1'),
(31965, 1, 109, 31961, 1903, 'P012', 'Product 12', 'P012', 31963, 'Product!P01!P012', 3, 2, '1', '+', '1'),
(31966, 1, 109, 31961, 1904, 'P02', 'Product 2', 'P02', 31962, 'Product!P02', 2, 2, '1', '+', '1');
