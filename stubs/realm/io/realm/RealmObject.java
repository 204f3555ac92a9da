// Stand-in for Realm's RealmObject: the base class of the stored models.
package io.realm;

public abstract class RealmObject {
}
