SELECT j.jid, j.stt, s.name, s.description,
 CASE WHEN j.jid IN (SELECT jid FROM Job_patrol_missed)
  OR (j.stt = 'Registered' AND j.date_due < datetime('now', 'localtime')) THEN 'Yes' ELSE 'No' END,
 strftime('%d/%m/%Y %H:%M', j.date_due), j.date_due, s.schedule_id,
 CASE WHEN IFNULL(j.eng_complete, '') <> '' THEN 'Syncing...' ELSE '' END
 FROM Jobs j LEFT JOIN Job_patrol_schedules s ON s.jid = j.jid
 WHERE j.job_type = 'Patrol'
 AND date(j.date_due) = date('now', 'localtime') AND time(j.date_due) >= '12:00:00'
 ORDER BY j.date_due
