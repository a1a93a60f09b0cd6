// Stand-in for Realm's model base class (Realm's AAR holds only Android-built native libraries).
package io.realm;

public abstract class RealmObject {
}
