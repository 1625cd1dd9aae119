#!/usr/bin/env bash
# Stand-in for the user's USB key: a SoftHSM2 software PKCS#11 token in DIR, holding one user's
# signing and encryption RSA key pairs and certificates (valid DAYS days, 365 by default; negative = expired).
# Usage: bash stubs/usbkey.sh DIR [DAYS]   (needs the Debian packages softhsm2 and opensc)
set -euo pipefail
DIR=$(mkdir -p "$1" && cd "$1" && pwd)
DAYS=${2:-365}
PIN=123456
SO_PIN=12345678
LIB=$(ls /usr/lib/*/softhsm/libsofthsm2.so /usr/lib/softhsm/libsofthsm2.so 2>/dev/null | head -n 1)
rm -rf "$DIR/tokens" "$DIR/certs" "$DIR/System32"
mkdir -p "$DIR/tokens" "$DIR/certs" "$DIR/System32"
printf 'directories.tokendir = %s/tokens\nobjectstore.backend = file\nlog.level = ERROR\n' "$DIR" > "$DIR/softhsm2.conf"
export SOFTHSM2_CONF="$DIR/softhsm2.conf"
softhsm2-util --init-token --free --label usbkey --pin $PIN --so-pin $SO_PIN > /dev/null
cd "$DIR/certs"
openssl req -x509 -newkey rsa:2048 -nodes -keyout ca.key -out ca.pem -days 3650 -subj "/C=CN/O=Test/CN=Test CA" 2> /dev/null
# 签名证书 id 01，加密证书 id 02
for pair in "sign 01 digitalSignature,nonRepudiation" "enc 02 keyEncipherment,dataEncipherment"; do
	set -- $pair
	openssl req -new -newkey rsa:2048 -nodes -keyout $1.key -out $1.csr -utf8 -subj "/C=CN/O=Test/CN=张三" 2> /dev/null
	openssl x509 -req -in $1.csr -CA ca.pem -CAkey ca.key -days "$DAYS" -extfile <(echo "keyUsage=critical,$3") -outform DER -out $1.der 2> /dev/null
	softhsm2-util --import $1.key --token usbkey --label $1 --id $2 --pin $PIN > /dev/null
	pkcs11-tool --module "$LIB" --login --pin $PIN --write-object $1.der --type cert --id $2 --label $1 > /dev/null
done
ln -sf "$LIB" "$DIR/System32/libsofthsm2.so"
echo "SOFTHSM2_CONF=$DIR/softhsm2.conf"
echo "SystemRoot=$DIR"
