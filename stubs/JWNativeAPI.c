/* Stand-in for the product's native library, which the OS archive carries: built with
   gcc -shared -fPIC -o libJWNativeAPI.so stubs/JWNativeAPI.c, it only has to load. */
int jwnative_stub_loaded(void) { return 1; }
