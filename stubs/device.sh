#!/bin/sh
# Stand-in for the phone's sysfs: runs a command in a private mount namespace where a small tree
# of thermal zones (type and temp files) and the kgsl gpubusy file stand over the real paths
# /sys/devices/virtual/thermal, /sys/class/thermal and /sys/class/kgsl. The tree lives in a tmpfs
# of that namespace only. Needs root (unshare -m, mount). Usage: stubs/device.sh COMMAND [ARG...]
[ "$DEVICE_SYSFS" = 1 ] || exec unshare -m --propagation private env DEVICE_SYSFS=1 sh "$0" "$@"
set -e
stage=$(mktemp -d)
mount -t tmpfs device-sysfs "$stage"

zone() { # tree index type temp
    mkdir -p "$stage/$1/thermal_zone$2"
    echo "$3" > "$stage/$1/thermal_zone$2/type"
    echo "$4" > "$stage/$1/thermal_zone$2/temp"
}
zone virtual 0 gpu-0 41000
zone virtual 1 gpuss-0 43500
zone virtual 2 battery 32000
zone class 0 cpu-0-0 45000
zone class 1 cpuss-0 47200
zone class 2 battery 31500
mkdir -p "$stage/kgsl/kgsl-3d0"
echo "   2048    10000" > "$stage/kgsl/kgsl-3d0/gpubusy"

# A missing mount point is made in a tmpfs over its parent; the parent's entries are kept.
mount_point() {
    [ -d "$1" ] && return
    parent=$(dirname "$1")
    saved="$stage/saved$(echo "$parent" | tr / _)"
    mkdir -p "$saved"
    mount --bind "$parent" "$saved"
    mount -t tmpfs device-sysfs "$parent"
    for entry in "$saved"/*; do
        name=$(basename "$entry")
        if [ -L "$entry" ]; then ln -s "$(readlink "$entry")" "$parent/$name"
        elif [ -d "$entry" ]; then mkdir "$parent/$name"; mount --bind "$entry" "$parent/$name"
        else touch "$parent/$name"; mount --bind "$entry" "$parent/$name"
        fi
    done
    mkdir "$1"
}
pairs="virtual:/sys/devices/virtual/thermal class:/sys/class/thermal kgsl:/sys/class/kgsl"
for pair in $pairs; do mount_point "${pair#*:}"; done
for pair in $pairs; do
    mount --bind "$stage/${pair%%:*}" "${pair#*:}"
done
exec "$@"
