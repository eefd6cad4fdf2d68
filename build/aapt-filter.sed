# Makes AndroidX library values digestible by aapt1 (Debian's framework-res is older than the libraries).
# aapt2's <id name="x"/> shorthand -> aapt1's <item type="id" name="x"/>
s#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g
# attributes that the platform added after Debian's framework-res
/<attr name="android:lStar"[^>]*\/>/d
/<item name="android:lStar">/d
