# Run as root by ProfileState.root: $1 is the action, $2 the folder that keeps the phone's own
# values for a restore. Prints key=value lines; on failure ERROR=<code> and exits 1.
K=${1%_*} D=$2
fail() { echo "ERROR=$1"; exit 1; }
# The dumpsys section that holds restriction $1 for the owner, if it is in force.
holder() { dumpsys user | awk -v r="$1" '/:$/ { s = $0 } $1 == r { print s }'; }
tf() { "$@" && echo true || echo false; }
held() { [ -n "$(holder "$1")" ]; }
max2() { [ "$(getprop fw.max_users)" -ge 2 ] 2>/dev/null; }
shown() { [ "$(getprop fw.show_multiuserui)" = true ]; }
switched() { [ "$(settings get global user_switcher_enabled)" = 1 ]; }
status() {
    echo "work=$(tf held no_add_managed_profile)"
    echo "private=$(tf held no_add_private_profile)"
    echo "regular=$(tf held no_add_user)"
    echo "max=$(getprop fw.max_users)"
    echo "switchable=$(tf shown)"
    switched && echo switch=1 || echo switch=0
    oem=$(cmd overlay lookup android android:bool/zz_moto_config_private_space_enabled 2>/dev/null)
    case $oem in true | false) echo "private_oem=$oem" ;; esac
}
cmd user list -v | grep -q 'id=0,.*(current)' || fail primary
case $K in
    work) R=no_add_managed_profile ;;
    private) R=no_add_private_profile ;;
    regular) R=no_add_user ;;
esac
case $1 in
    *_enable)
        # Kept once; max is shared by private and regular.
        mkdir -p "$D"
        [ -e "$D/$K" ] || {
            held $R && echo r=1 || echo r=0
            echo "ui=$(getprop fw.show_multiuserui)"
            echo "sw=$(settings get global user_switcher_enabled)"
        } >"$D/$K"
        pm set-user-restriction $R 0
        case $(holder $R) in
            *global*) fail owner ;;
            *local*) fail admin ;;
            ?*) fail change ;;
        esac
        if [ $K != work ]; then
            [ -e "$D/max" ] || getprop fw.max_users >"$D/max"
            max2 || resetprop fw.max_users 2 || fail resetprop
            max2 || fail change
        fi
        if [ $K = regular ]; then
            shown || resetprop fw.show_multiuserui true || fail resetprop
            settings put global user_switcher_enabled 1
            shown || fail change
            switched || fail change
        fi
        ;;
    *_restore)
        [ $K = private ] && cmd user list -v | grep -q type=profile.PRIVATE && fail private_exists
        [ $K = regular ] && cmd user list -v | grep id= | grep -qv -e 'id=0,' -e type=profile && fail users_exist
        if [ -e "$D/$K" ]; then
            . "$D/$K"
            pm set-user-restriction $R "$r"
            if [ $K = regular ]; then
                resetprop fw.show_multiuserui "$ui"
                settings put global user_switcher_enabled "$sw"
            fi
            rm "$D/$K"
        fi
        [ -e "$D/private" ] || [ -e "$D/regular" ] || [ ! -e "$D/max" ] ||
            { resetprop fw.max_users "$(cat "$D/max")" && rm "$D/max"; }
        ;;
esac
status
