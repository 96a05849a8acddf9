#!/bin/bash
# headnode.sh -- STAND-IN FOR TESTING, NOT A REAL CLUSTER OR BATCH SYSTEM.
# Turns this machine into a fake cluster head node for the optimizer's SSH
# code: sshd on port 22 with password login, user optimizer (password
# optimizer), and the fake sbatch/squeue/scancel, qsub/qstat/qdel,
# bsub/bjobs/bkill (from stubs/bin/) in /usr/local/bin. Its host key goes into
# root's ~/.ssh/known_hosts as "localhost", since the optimizer refuses unknown
# host keys. Run as root; idempotent.
set -u
die() { echo "headnode.sh: $*" >&2; exit 1; }
[ "$(id -u)" = 0 ] || die "must run as root"
src=$(dirname "$(readlink -f "$0")")/bin
export DEBIAN_FRONTEND=noninteractive

apt_busy() { grep -qxE 'apt|apt-get|dpkg|unattended-upgr' /proc/[0-9]*/comm 2>/dev/null; }
wait_apt() { local i; for i in $(seq 900); do apt_busy || return 0; sleep 1; done; die "apt/dpkg still busy"; }

if [ ! -x /usr/sbin/sshd ]; then
  wait_apt                                       # another apt-get may be installing it now
  if [ ! -x /usr/sbin/sshd ]; then
    apt-get -qq -o DPkg::Lock::Timeout=600 update >/dev/null || die "apt-get update failed"
    apt-get -qq -y -o DPkg::Lock::Timeout=600 install openssh-server >/dev/null 2>&1 ||
      die "apt-get install openssh-server failed"
  fi
fi

if ! id optimizer >/dev/null 2>&1; then
  useradd -m -d /home/optimizer -s /bin/bash optimizer || die "useradd failed"
fi
echo 'optimizer:optimizer' | chpasswd || die "chpasswd failed"

conf=/etc/ssh/sshd_config.d/batchstub.conf
want='# batchstub (stubs/headnode.sh): stand-in head node for tests
PasswordAuthentication yes
KbdInteractiveAuthentication yes
PermitEmptyPasswords no
MaxStartups 100:30:200
MaxSessions 100'
mkdir -p /etc/ssh/sshd_config.d
changed=
[ "$(cat "$conf" 2>/dev/null)" = "$want" ] || { printf '%s\n' "$want" >"$conf"; changed=1; }
if ! grep -qiE '^[[:space:]]*Include[[:space:]]+/etc/ssh/sshd_config\.d/' /etc/ssh/sshd_config; then
  sed -i '1i Include /etc/ssh/sshd_config.d/*.conf' /etc/ssh/sshd_config; changed=1
fi
ssh-keygen -A >/dev/null
mkdir -p /run/sshd
/usr/sbin/sshd -t || die "sshd config invalid"
/usr/sbin/sshd -T 2>/dev/null | grep -qx 'port 22' || die "sshd is not configured for port 22"

# batch stand-ins (copied, so they outlive this checkout) and their spool
for f in "$src"/*; do install -m 755 "$f" /usr/local/bin/ || die "cannot install $f"; done
chmod 644 /usr/local/bin/batchstub-common.sh
mkdir -p /tmp/batchstub/jobs && chmod 1777 /tmp/batchstub /tmp/batchstub/jobs
for f in counter lock; do [ -e /tmp/batchstub/$f ] || : >/tmp/batchstub/$f; chmod 666 /tmp/batchstub/$f; done

port22() { (exec 3<>/dev/tcp/127.0.0.1/22) 2>/dev/null; }
rm -f /run/nologin                              # left by a boot, it blocks non-root logins
pid=$(cat /run/sshd.pid 2>/dev/null)
if [ -n "$pid" ] && kill -0 "$pid" 2>/dev/null; then
  [ -z "$changed" ] || kill -HUP "$pid"       # reload the changed config
elif ! port22; then
  /usr/sbin/sshd || die "sshd did not start"
fi
for i in $(seq 50); do
  if port22; then
    mkdir -p ~/.ssh && chmod 700 ~/.ssh
    ssh-keygen -R localhost >/dev/null 2>&1    # a key of an earlier sshd of this name is dropped
    ssh-keyscan -p 22 localhost 2>/dev/null >>~/.ssh/known_hosts
    ssh-keygen -F localhost >/dev/null || die "no host key of localhost in ~/.ssh/known_hosts"
    echo "headnode.sh: sshd up on port 22 (user optimizer/optimizer), batch stand-ins in /usr/local/bin"; exit 0
  fi
  sleep 0.2
done
die "nothing listens on port 22"
