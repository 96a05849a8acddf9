# batchstub-common.sh -- STAND-IN FOR TESTING, NOT A REAL BATCH SYSTEM.
# Shared helpers sourced by the fake sbatch/squeue/scancel, qsub/qstat/qdel and
# bsub/bjobs/bkill in this folder. Jobs run on this machine, as the submitting
# user. State lives in $SPOOL/jobs/<id>/, one small file per field:
#   sys user name queue workdir out err env script submit start end state pid rc
# state is PD (queued), R (running), CD (finished) or KILLED (hidden everywhere).

SPOOL=${BATCHSTUB_SPOOL:-/tmp/batchstub}
JOBS=$SPOOL/jobs
KEEP_SECONDS=${BATCHSTUB_KEEP:-3600}        # finished jobs stay listed this long
QUEUE_DELAY=${BATCHSTUB_QUEUE_DELAY:-0.5}   # seconds a job shows as queued
HERE=$(dirname "$(readlink -f "$0")")
ME=$(id -un)
NOW=$(date +%s)
NODE=$(uname -n)

bs_init() {
  if [ ! -d "$JOBS" ]; then
    mkdir -p "$JOBS" 2>/dev/null
    chmod 1777 "$SPOOL" "$JOBS" 2>/dev/null
  fi
  for f in counter lock; do
    [ -e "$SPOOL/$f" ] || { : >>"$SPOOL/$f"; chmod 666 "$SPOOL/$f" 2>/dev/null; }
  done
}
bs_lock()   { exec 9>>"$SPOOL/lock"; flock 9; }
bs_unlock() { flock -u 9; exec 9>&-; }
bs_get()    { cat "$JOBS/$1/$2" 2>/dev/null; }
bs_set()    { printf '%s\n' "$3" >"$JOBS/$1/$2.tmp" && mv -f "$JOBS/$1/$2.tmp" "$JOBS/$1/$2"; }

# bs_abs DIR PATH: PATH made absolute against DIR, with ~ expanded.
bs_abs() {
  local p=$2
  case $p in "~") p=$HOME ;; "~/"*) p=$HOME/${p#"~/"} ;; esac
  case $p in /*) printf '%s\n' "$p" ;; *) printf '%s\n' "${1%/}/$p" ;; esac
}

# bs_newid: next sequential job id, with its (empty) job folder made.
bs_newid() {
  local n
  bs_lock
  n=$(cat "$SPOOL/counter" 2>/dev/null); n=$(( ${n:-0} + 1 ))
  while [ -e "$JOBS/$n" ]; do n=$((n + 1)); done
  echo "$n" >"$SPOOL/counter"
  mkdir "$JOBS/$n"
  bs_unlock
  echo "$n"
}

# bs_start ID SYS SCRIPTFILE NAME QUEUE WORKDIR OUT ERR [NAME=VALUE...]
# Records the job and starts its runner fully detached from the caller
# (own session, no stdin/stdout/stderr shared with an ssh channel).
bs_start() {
  local id=$1 d=$JOBS/$1
  cp -- "$3" "$d/script" && chmod 700 "$d/script" || return 1
  bs_set "$id" sys "$2";    bs_set "$id" user "$ME"
  bs_set "$id" name "$(printf '%s' "$4" | tr -c 'A-Za-z0-9._+-' _)"
  bs_set "$id" queue "$5";  bs_set "$id" workdir "$6"
  bs_set "$id" out "$7";    bs_set "$id" err "$8"
  shift 8
  printf '%s\n' "$@" >"$d/env"
  bs_set "$id" submit "$NOW"
  bs_set "$id" state PD
  setsid "$HERE/batchstub-run" "$d" </dev/null >/dev/null 2>&1 &
}

# bs_ids SYS: ids of that system's jobs, oldest first; drops own ended jobs
# older than KEEP_SECONDS.
bs_ids() {
  local id st end
  for id in $(ls "$JOBS" 2>/dev/null | grep -x '[0-9]*' | sort -n); do
    [ "$(bs_get "$id" sys)" = "$1" ] || continue
    st=$(bs_get "$id" state)
    if [ "$st" = CD ] || [ "$st" = KILLED ]; then
      end=$(bs_get "$id" end)
      if [ $((NOW - ${end:-0})) -gt "$KEEP_SECONDS" ]; then
        [ -O "$JOBS/$id" ] && rm -rf "$JOBS/$id" 2>/dev/null
        continue
      fi
    fi
    echo "$id"
  done
}

# bs_elapsed ID: seconds the job has run (0 while queued).
bs_elapsed() {
  local s e
  s=$(bs_get "$1" start); [ -n "$s" ] || { echo 0; return; }
  e=$(bs_get "$1" end); echo $(( ${e:-$NOW} - s ))
}

# bs_group_alive PGID: true while a non-zombie process is in that group.
bs_group_alive() {
  local pg=$1 f line
  for f in /proc/[0-9]*/stat; do
    { read -r line <"$f"; } 2>/dev/null || continue
    set -- ${line##*) }            # state ppid pgrp ...
    [ "$3" = "$pg" ] && [ "$1" != Z ] && return 0
  done
  return 1
}

# bs_kill SYS ID: kills the job's whole process group and hides it from all
# listings. Returns 2 for an unknown id, 3 for another user's job.
bs_kill() {
  local id=$2 st pid i
  [ -n "$id" ] && [ -d "$JOBS/$id" ] && [ "$(bs_get "$id" sys)" = "$1" ] || return 2
  [ "$ME" = root ] || [ "$(bs_get "$id" user)" = "$ME" ] || return 3
  bs_lock
  st=$(bs_get "$id" state)
  if [ "$st" != KILLED ]; then
    bs_set "$id" state KILLED
    bs_set "$id" end "$(date +%s)"
  fi
  bs_unlock
  pid=$(bs_get "$id" pid)
  if [ -n "$pid" ] && { [ "$st" = PD ] || [ "$st" = R ]; }; then
    kill -TERM -- "-$pid" 2>/dev/null
    for i in $(seq 30); do            # 3 s grace, then SIGKILL
      bs_group_alive "$pid" || return 0
      sleep 0.1
    done
    kill -KILL -- "-$pid" 2>/dev/null
    for i in $(seq 10); do bs_group_alive "$pid" || break; sleep 0.1; done
  fi
  return 0
}
