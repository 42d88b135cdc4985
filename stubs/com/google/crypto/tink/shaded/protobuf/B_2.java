// Stand-in for an obfuscated outside checked exception, thrown when bytes can't be decoded.
package com.google.crypto.tink.shaded.protobuf;

public class B_2 extends Exception {
}
