CREATE TABLE IF NOT EXISTS scheduler_mgt (
    sche_id     VARCHAR(36) PRIMARY KEY,
    job_nm      VARCHAR(200),
    job_grp     VARCHAR(200),
    trg_nm      VARCHAR(200),
    trg_grp     VARCHAR(200),
    clss_nm     VARCHAR(500),
    method_nm   VARCHAR(200),
    cron_exp    VARCHAR(100),
    use_yn      CHAR(1),
    stateful_yn CHAR(1)
);

CREATE TABLE IF NOT EXISTS scheduler_exec_log (
    log_id        VARCHAR(100) PRIMARY KEY,
    sche_id       VARCHAR(36),
    job_nm        VARCHAR(200),
    job_grp       VARCHAR(200),
    res_sts       BOOLEAN,
    res_msg       VARCHAR(1000000),
    sche_start_dt TIMESTAMP,
    sche_end_dt   TIMESTAMP,
    exc_time      BIGINT,
    is_manual     BOOLEAN,
    executor_id   VARCHAR(100),
    etc           VARCHAR(50)
);
