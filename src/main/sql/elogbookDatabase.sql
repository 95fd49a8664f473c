CREATE TABLE android_metadata (locale TEXT DEFAULT 'en_US');
-- Text columns default to '' because the code compares them with ''. Where code reads SELECT * by
-- position, the column order below is that order. Keys let the download parser upsert.
CREATE TABLE Jobs (jid TEXT PRIMARY KEY, eid TEXT DEFAULT '', uid TEXT DEFAULT '', cid TEXT DEFAULT '', sid TEXT DEFAULT '',
 stt TEXT DEFAULT '', description TEXT DEFAULT '', location TEXT DEFAULT '', job_type TEXT DEFAULT '', priority TEXT DEFAULT '',
 created TEXT DEFAULT '', rep_by TEXT DEFAULT '', rep_by_tel TEXT DEFAULT '', site_contact TEXT DEFAULT '', site_cont_tel TEXT DEFAULT '',
 aid TEXT DEFAULT '', formid TEXT DEFAULT '', legcomp TEXT DEFAULT '', lctid TEXT DEFAULT '', srid TEXT DEFAULT '', period TEXT DEFAULT '',
 require_type TEXT DEFAULT '', notes TEXT DEFAULT '', dialogs TEXT DEFAULT '', tot_pts TEXT DEFAULT '', updated TEXT DEFAULT '',
 date_in TEXT DEFAULT '', date_due TEXT DEFAULT '', date_reminder TEXT DEFAULT '', date_due_comp TEXT DEFAULT '', date_eta TEXT DEFAULT '',
 date_done TEXT DEFAULT '', eng_on_site TEXT DEFAULT '', eng_complete TEXT DEFAULT '', escalation TEXT DEFAULT '',
 isNew TEXT DEFAULT 'N', IsJobStarted TEXT DEFAULT 'N', IsSynced TEXT DEFAULT '');
CREATE TABLE jobsClosed (jid TEXT PRIMARY KEY, job_type TEXT DEFAULT '', stt TEXT DEFAULT '', priority TEXT DEFAULT '', period TEXT DEFAULT '',
 description TEXT DEFAULT '', cid TEXT DEFAULT '', aid TEXT DEFAULT '', location TEXT DEFAULT '', notes TEXT DEFAULT '',
 date_due TEXT DEFAULT '', date_due_comp TEXT DEFAULT '', eng_on_site TEXT DEFAULT '', eng_complete TEXT DEFAULT '', updated TEXT DEFAULT '',
 srid TEXT DEFAULT '', rep_by TEXT DEFAULT '', rep_by_tel TEXT DEFAULT '', site_contact TEXT DEFAULT '', site_cont_tel TEXT DEFAULT '',
 dialogs TEXT DEFAULT '', tot_pts TEXT DEFAULT '');
CREATE TABLE NewJobs (jid INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT DEFAULT '', cid TEXT DEFAULT '', description TEXT DEFAULT '',
 jgid TEXT DEFAULT '', sid TEXT DEFAULT '', priority TEXT DEFAULT '', location TEXT DEFAULT '', barcode TEXT DEFAULT '',
 Attachments TEXT DEFAULT '', IsSynced TEXT DEFAULT '', tstamp TEXT DEFAULT '', cbid TEXT DEFAULT '', aid TEXT DEFAULT '',
 rep_by TEXT DEFAULT '', auditId TEXT DEFAULT '', locationId TEXT DEFAULT '', questionId TEXT DEFAULT '');
CREATE TABLE Job_lines (jid TEXT DEFAULT '', eid TEXT DEFAULT '', tstamp TEXT DEFAULT '', hours TEXT DEFAULT '', travel TEXT DEFAULT '',
 miles TEXT DEFAULT '', description TEXT DEFAULT '', name TEXT DEFAULT '', helpdesk TEXT DEFAULT '', call_type TEXT DEFAULT '',
 IsSynced TEXT DEFAULT '', iid TEXT PRIMARY KEY);
CREATE TABLE Job_materials (iid TEXT PRIMARY KEY, jid TEXT DEFAULT '', uid TEXT DEFAULT '', description TEXT DEFAULT '', sid TEXT DEFAULT '',
 supplier TEXT DEFAULT '', rate TEXT DEFAULT '', charge TEXT DEFAULT '', charge_type TEXT DEFAULT '', cr_date TEXT DEFAULT '',
 ref_id TEXT DEFAULT '', IsSynced TEXT DEFAULT '');
CREATE TABLE Assets (aid TEXT PRIMARY KEY, anum TEXT DEFAULT '', cid TEXT DEFAULT '', sid TEXT DEFAULT '', descr TEXT DEFAULT '',
 barcode TEXT DEFAULT '', building TEXT DEFAULT '', area TEXT DEFAULT '', location TEXT DEFAULT '', bfloor TEXT DEFAULT '',
 make TEXT DEFAULT '', model TEXT DEFAULT '', serialno TEXT DEFAULT '', cond TEXT DEFAULT '', risk TEXT DEFAULT '', notes TEXT DEFAULT '',
 legcomp TEXT DEFAULT '', lctid TEXT DEFAULT '', type TEXT DEFAULT '');
CREATE TABLE Assets_sub (said TEXT PRIMARY KEY, aid TEXT DEFAULT '', loc TEXT DEFAULT '', model TEXT DEFAULT '', serialno TEXT DEFAULT '',
 sname TEXT DEFAULT '', stype TEXT DEFAULT '', sdescr TEXT DEFAULT '', notes TEXT DEFAULT '', barcode TEXT DEFAULT '', IsSynced TEXT DEFAULT '');
CREATE TABLE Assets_sub_history (hiid INTEGER PRIMARY KEY, said TEXT DEFAULT '', jid TEXT DEFAULT '', uid TEXT DEFAULT '',
 hdate TEXT DEFAULT '', src TEXT DEFAULT '', cond TEXT DEFAULT '', risk TEXT DEFAULT '', IsSynced TEXT DEFAULT '');
CREATE TABLE Assets_Update (uid TEXT DEFAULT '', tstamp TEXT DEFAULT '', condition TEXT DEFAULT '', risk TEXT DEFAULT '', jid TEXT DEFAULT '');
CREATE TABLE barcodeUpdate (uid TEXT DEFAULT '', jid TEXT DEFAULT '', nfc TEXT DEFAULT '', tstamp TEXT DEFAULT '');
CREATE TABLE Dialog (id TEXT PRIMARY KEY, name TEXT DEFAULT '', description TEXT DEFAULT '', additional TEXT DEFAULT '', na TEXT DEFAULT '');
CREATE TABLE Dialog_Update (uid TEXT DEFAULT '', jid TEXT DEFAULT '', dialog_id TEXT DEFAULT '', tstamp TEXT DEFAULT '',
 answer TEXT DEFAULT '', explanation TEXT DEFAULT '');
CREATE TABLE Customers (cid TEXT PRIMARY KEY, customer TEXT DEFAULT '', addr_1 TEXT DEFAULT '', addr_2 TEXT DEFAULT '', addr_3 TEXT DEFAULT '',
 town TEXT DEFAULT '', county TEXT DEFAULT '', postcode TEXT DEFAULT '', phone TEXT DEFAULT '', apprjid_reqd TEXT DEFAULT 'N');
CREATE TABLE Cust_buildings (cbid TEXT PRIMARY KEY, cid TEXT DEFAULT '', name TEXT DEFAULT '');
CREATE TABLE cust_tenants (tenantid TEXT PRIMARY KEY, cid TEXT DEFAULT '', name TEXT DEFAULT '');
CREATE TABLE Cust_Priorities (cid TEXT, priority TEXT, stt TEXT DEFAULT '', PRIMARY KEY (cid, priority));
CREATE TABLE Cust_Services (cid TEXT, sid TEXT, PRIMARY KEY (cid, sid));
CREATE TABLE Eng_Services (sid TEXT PRIMARY KEY);
CREATE TABLE Service (sid TEXT PRIMARY KEY, name TEXT DEFAULT '', require_asset TEXT DEFAULT '');
CREATE TABLE Priorities (priid TEXT PRIMARY KEY, priority TEXT DEFAULT '', stt TEXT DEFAULT '');
CREATE TABLE Job_Groups (iid TEXT PRIMARY KEY, jgpid TEXT DEFAULT '', descr TEXT DEFAULT '');
CREATE TABLE Job_Group_Priorities (jgid TEXT, priid TEXT, PRIMARY KEY (jgid, priid));
CREATE TABLE Suppliers (iid TEXT PRIMARY KEY, name TEXT DEFAULT '');
CREATE TABLE Users (uid TEXT PRIMARY KEY, name TEXT DEFAULT '');
CREATE TABLE service_routines (iid TEXT PRIMARY KEY, srid TEXT DEFAULT '', descr TEXT DEFAULT '');
CREATE TABLE service_routine_lines (iid TEXT DEFAULT '', period TEXT DEFAULT '', dord TEXT DEFAULT '', itm TEXT DEFAULT '',
 act TEXT DEFAULT '', notes TEXT DEFAULT '');
CREATE TABLE settings (ky TEXT PRIMARY KEY, val TEXT DEFAULT '', secondary TEXT DEFAULT '');
CREATE TABLE modules (ky TEXT PRIMARY KEY, val TEXT DEFAULT '');
CREATE TABLE user_privileges (ky TEXT DEFAULT '', val TEXT DEFAULT '');
CREATE TABLE Setting (Time TEXT DEFAULT '');
CREATE TABLE meters (mid TEXT PRIMARY KEY, cid TEXT DEFAULT '', description TEXT DEFAULT '', location TEXT DEFAULT '', serial TEXT DEFAULT '',
 mpan TEXT DEFAULT '', supply_type TEXT DEFAULT '', type TEXT DEFAULT '', amr TEXT DEFAULT '', daynight TEXT DEFAULT '',
 frequency TEXT DEFAULT '', account_number TEXT DEFAULT '', manufacturer_name TEXT DEFAULT '', supplier_name TEXT DEFAULT '',
 formatted_next_read_date TEXT DEFAULT '', last_read TEXT DEFAULT '', last_reading TEXT DEFAULT '', formatted_last_read TEXT DEFAULT '',
 notes TEXT DEFAULT '');
CREATE TABLE Readings (mrid TEXT PRIMARY KEY, mid TEXT DEFAULT '', date_read TEXT DEFAULT '', reading TEXT DEFAULT '', info TEXT DEFAULT '',
 day_reading TEXT DEFAULT '', notes TEXT DEFAULT '', IsSynced TEXT DEFAULT '');
CREATE TABLE Uploaded_files (uid TEXT DEFAULT '', as_id TEXT, title TEXT, orig_name TEXT DEFAULT '', created TEXT DEFAULT '',
 schedule_id TEXT DEFAULT '', point_id TEXT DEFAULT '', point_order TEXT DEFAULT '', require_type TEXT DEFAULT '', dir TEXT DEFAULT '',
 type TEXT DEFAULT '', fid TEXT DEFAULT '', IsSynced TEXT DEFAULT '', PRIMARY KEY (as_id, title));
CREATE TABLE Images (title TEXT, img_src TEXT);
CREATE TABLE Job_patrol_schedules (schedule_id TEXT PRIMARY KEY, jid TEXT DEFAULT '', name TEXT DEFAULT '', description TEXT DEFAULT '',
 unordered TEXT DEFAULT '', IsSynced TEXT DEFAULT '');
CREATE TABLE Job_patrol_schedule_points (schedule_id TEXT, point_id TEXT, sort TEXT, name TEXT DEFAULT '', instruction TEXT DEFAULT '',
 require_type TEXT DEFAULT '', require_unable TEXT DEFAULT '', bfloor TEXT DEFAULT '', building TEXT DEFAULT '', location TEXT DEFAULT '',
 time_allowed TEXT DEFAULT '0', barcode TEXT DEFAULT '', date_complete TEXT DEFAULT '', ManualStatusHandler TEXT DEFAULT 'NOT_STARTED',
 IsSynced TEXT DEFAULT '', PRIMARY KEY (schedule_id, point_id, sort));
CREATE TABLE Job_patrol_missed (jid TEXT DEFAULT '', missed_reason TEXT DEFAULT '', tstamp TEXT DEFAULT '', IsSynced TEXT DEFAULT '');
CREATE TABLE Patrol_missed_reason (missed_reason TEXT DEFAULT '');
CREATE TABLE misc_scan (barcode TEXT DEFAULT '', tstamp TEXT DEFAULT '', imei TEXT DEFAULT '', type TEXT DEFAULT '');
CREATE TABLE Report_spillage (pre_image TEXT DEFAULT '', time TEXT DEFAULT '', location TEXT DEFAULT '', accident TEXT DEFAULT '',
 customer TEXT DEFAULT '');
CREATE TABLE ReportSpillageUploade (rs_id INTEGER PRIMARY KEY, pre_image TEXT DEFAULT '', tstamp TEXT DEFAULT '', location TEXT DEFAULT '',
 accident TEXT DEFAULT '', cid TEXT DEFAULT '', eng_complete TEXT DEFAULT '', post_image TEXT DEFAULT '');
CREATE TABLE Report_Module (mID INTEGER PRIMARY KEY, UpdateType TEXT DEFAULT '', cid TEXT DEFAULT '', tenantid TEXT DEFAULT '',
 type TEXT DEFAULT '', ImageString BLOB, tstamp TEXT DEFAULT '', IsSynced TEXT DEFAULT '');
CREATE TABLE ErrorLog (error_id INTEGER PRIMARY KEY AUTOINCREMENT, jid TEXT DEFAULT '', error TEXT DEFAULT '', description TEXT DEFAULT '',
 uid TEXT DEFAULT '', qd TEXT DEFAULT '', priority TEXT DEFAULT '', jgid TEXT DEFAULT '', UpdateType TEXT DEFAULT '', sid TEXT DEFAULT '',
 location TEXT DEFAULT '', tstamp TEXT DEFAULT '', cid TEXT DEFAULT '', barcode TEXT DEFAULT '', app_version TEXT DEFAULT '',
 app_device TEXT DEFAULT '', lat TEXT DEFAULT '', lon TEXT DEFAULT '', escalation TEXT DEFAULT '', eng_complete TEXT DEFAULT '',
 condition TEXT DEFAULT '', aid TEXT DEFAULT '', eng_on_site TEXT DEFAULT '', risk TEXT DEFAULT '', miles TEXT DEFAULT '',
 travel TEXT DEFAULT '', hours TEXT DEFAULT '', mrid TEXT DEFAULT '', mid TEXT DEFAULT '', reading TEXT DEFAULT '', point_id TEXT DEFAULT '',
 order_ TEXT DEFAULT '', schedule_id TEXT DEFAULT '', unable TEXT DEFAULT '', Title TEXT DEFAULT '', charge_type TEXT DEFAULT '',
 quantity TEXT DEFAULT '', quoted TEXT DEFAULT '', supplier TEXT DEFAULT '', include TEXT DEFAULT '', name TEXT DEFAULT '',
 cond TEXT DEFAULT '', notes TEXT DEFAULT '', currentTstamp TEXT DEFAULT '');
CREATE TABLE quotes (qid TEXT PRIMARY KEY, customer_name TEXT DEFAULT '', service_name TEXT DEFAULT '', description TEXT DEFAULT '',
 issued_by TEXT DEFAULT '', date_in TEXT DEFAULT '', date_reminder TEXT DEFAULT '', is_complete TEXT DEFAULT '0', notes TEXT DEFAULT '',
 po_number TEXT DEFAULT '', value TEXT DEFAULT '', complete_date TEXT DEFAULT '', IsSynced TEXT DEFAULT '');
CREATE TABLE quotes_completed (qid TEXT PRIMARY KEY);
CREATE TABLE quote_lines (id TEXT DEFAULT '', qid TEXT DEFAULT '', description TEXT DEFAULT '', line_value TEXT DEFAULT '',
 hour_in TEXT DEFAULT '', hour_out TEXT DEFAULT '', cr_date TEXT DEFAULT '', user_name TEXT DEFAULT '', IsSynced TEXT DEFAULT '');
CREATE TABLE quote_materials (iid TEXT DEFAULT '', qid TEXT DEFAULT '', uid TEXT DEFAULT '', sid TEXT DEFAULT '', description TEXT DEFAULT '',
 rate TEXT DEFAULT '0', charge TEXT DEFAULT '0', supplier TEXT DEFAULT '', supplier_text TEXT DEFAULT '', supplier_final TEXT DEFAULT '',
 charge_type TEXT DEFAULT '', cr_date TEXT DEFAULT '', ref_id TEXT DEFAULT '', user_name TEXT DEFAULT '', IsSynced TEXT DEFAULT '');
CREATE TABLE quote_calls (qid TEXT DEFAULT '', uid TEXT DEFAULT '', call_date TEXT DEFAULT '', details TEXT DEFAULT '',
 call_type TEXT DEFAULT '', direction TEXT DEFAULT '', user_name TEXT DEFAULT '', IsSynced TEXT DEFAULT '');
CREATE TABLE quote_files (fid TEXT PRIMARY KEY, as_id TEXT DEFAULT '', dir TEXT DEFAULT '', orig_name TEXT DEFAULT '', title TEXT DEFAULT '',
 user_name TEXT DEFAULT '', IsSynced TEXT DEFAULT '');
CREATE TABLE QuoteRaise (uid TEXT DEFAULT '', tstamp TEXT DEFAULT '', description TEXT DEFAULT '', jidf TEXT DEFAULT '',
 priority TEXT DEFAULT '', date_due TEXT DEFAULT '', sid TEXT DEFAULT '', IsSynced TEXT DEFAULT '');
CREATE TABLE QuotePriorities (key TEXT DEFAULT '', value TEXT DEFAULT '');
CREATE TABLE Audit_Open (id TEXT DEFAULT '', description TEXT DEFAULT '', date_created TEXT DEFAULT '', stt TEXT DEFAULT '',
 date_started TEXT DEFAULT '', date_completed TEXT DEFAULT '', is_template TEXT DEFAULT '', frequency_repeat TEXT DEFAULT '',
 frequency_interval TEXT DEFAULT '', formatted_date_started TEXT DEFAULT '', formatted_date_completed TEXT DEFAULT '', score TEXT DEFAULT '',
 cid TEXT DEFAULT '', customer_name TEXT DEFAULT '', sid TEXT DEFAULT '', service_name TEXT DEFAULT '', user_name TEXT DEFAULT '',
 instructions TEXT DEFAULT '', is_comments_only TEXT DEFAULT '', email_to TEXT DEFAULT '', parent_id TEXT DEFAULT '',
 template TEXT DEFAULT '', last_updated TEXT DEFAULT '', IsSynced TEXT DEFAULT '');
CREATE TABLE Audit_Location (name TEXT DEFAULT '', audit_id TEXT DEFAULT '', audit_location_id TEXT DEFAULT '', location_text TEXT DEFAULT '',
 type TEXT DEFAULT '', applicable_count TEXT DEFAULT '', question_count TEXT DEFAULT '', unmarked_questions TEXT DEFAULT '',
 completed_questions TEXT DEFAULT '', is_comments_only TEXT DEFAULT '', recommendation TEXT DEFAULT '', weight TEXT DEFAULT '',
 _order TEXT DEFAULT '', IsSynced TEXT DEFAULT '');
CREATE TABLE Audit_Location_Question (audit_id TEXT DEFAULT '', id TEXT DEFAULT '', lid TEXT DEFAULT '', question TEXT DEFAULT '',
 is_default TEXT DEFAULT '', is_comments_only TEXT DEFAULT '', is_boolean TEXT DEFAULT '', score_config TEXT DEFAULT '',
 instructions TEXT DEFAULT '', assisted_comments TEXT DEFAULT '', is_assisted TEXT DEFAULT '', attachment_required TEXT DEFAULT '',
 user_attachment TEXT DEFAULT '', instruction_attachment TEXT DEFAULT '', aid TEXT DEFAULT '', score_applicable TEXT DEFAULT '',
 score TEXT DEFAULT '', score_int TEXT DEFAULT '', scored_by TEXT DEFAULT '0', username TEXT DEFAULT '', date_scored TEXT DEFAULT '',
 formatted_date_scored TEXT DEFAULT '', notes TEXT DEFAULT '', related_job TEXT DEFAULT '', _order TEXT DEFAULT '', IsSynced TEXT DEFAULT '');
CREATE TABLE configs (config_id TEXT DEFAULT '', name TEXT DEFAULT '', title TEXT DEFAULT '', description TEXT DEFAULT '',
 button_id TEXT DEFAULT '', colour TEXT DEFAULT '', score TEXT DEFAULT '', comment_required TEXT DEFAULT '', label TEXT DEFAULT '');
CREATE TABLE TimesheetDay (dayDate TEXT DEFAULT '', day TEXT DEFAULT '', week TEXT DEFAULT '', year TEXT DEFAULT '', dayName TEXT DEFAULT '',
 weekStartDate TEXT DEFAULT '', weekEndDate TEXT DEFAULT '', selectWeek TEXT DEFAULT '');
CREATE TABLE tsheet_status (tsid TEXT DEFAULT '', eid TEXT DEFAULT '', wk TEXT DEFAULT '', yr TEXT DEFAULT '', sub_date TEXT DEFAULT '',
 sub_uid TEXT DEFAULT '', cfm_date TEXT DEFAULT '', cfm_uid TEXT DEFAULT '', vehicle TEXT DEFAULT '', vid TEXT DEFAULT '',
 mileage TEXT DEFAULT '', c_lights TEXT DEFAULT '', c_oil TEXT DEFAULT '', c_tyres TEXT DEFAULT '', c_water TEXT DEFAULT '', notes TEXT DEFAULT '');
CREATE TABLE tsheet_hours (eid TEXT DEFAULT '', dy TEXT DEFAULT '', wk TEXT DEFAULT '', yr TEXT DEFAULT '', st TEXT DEFAULT '',
 en TEXT DEFAULT '', br TEXT DEFAULT '', IsSynced TEXT DEFAULT '');
CREATE TABLE tsheet_job_lines (id TEXT DEFAULT '', jid TEXT DEFAULT '', eid TEXT DEFAULT '', uid TEXT DEFAULT '', tstamp TEXT DEFAULT '',
 hours TEXT DEFAULT '', travel TEXT DEFAULT '', miles TEXT DEFAULT '', rate TEXT DEFAULT '', free2contract TEXT DEFAULT '',
 engineer TEXT DEFAULT '', discipline TEXT DEFAULT '', litem TEXT DEFAULT '', jcid TEXT DEFAULT '', isDelete TEXT DEFAULT '0',
 no_job_id TEXT DEFAULT '', description TEXT DEFAULT '', job_description TEXT DEFAULT '', IsSynced TEXT DEFAULT '');
CREATE TABLE tsheet_holiday (hpid TEXT DEFAULT '', uid TEXT DEFAULT '', hdate TEXT DEFAULT '', htype TEXT DEFAULT '', allday TEXT DEFAULT '',
 stt TEXT DEFAULT '', appr1 TEXT DEFAULT '', appr2 TEXT DEFAULT '', a1not TEXT DEFAULT '', a2not TEXT DEFAULT '', added TEXT DEFAULT '',
 isDelete TEXT DEFAULT '0', IsSynced TEXT DEFAULT '');
CREATE TABLE tsheet_job_information (jid TEXT DEFAULT '', description TEXT DEFAULT '', customer_name TEXT DEFAULT '', cid TEXT DEFAULT '');
