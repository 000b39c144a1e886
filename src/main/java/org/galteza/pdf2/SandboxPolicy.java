/*
 * Policy installed by JSEngine before it sets a SecurityManager: it grants every permission to
 * every domain, so only the static sandbox domain limits scripts. On older Java versions it
 * returns one lazily created, empty, read-only collection for all code sources.
 */
package org.galteza.pdf2;

import java.security.CodeSource;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Policy;
import java.security.ProtectionDomain;

class SandboxPolicy extends Policy {

    private PermissionCollection permissionCollection;
    final JSEngine engine;

    SandboxPolicy(JSEngine e) {
        this.engine = e;
    }

    public boolean implies(ProtectionDomain domain, Permission permission) {
        // The static ProtectionDomain built for sandboxed scripts does not consult this method, so
        // this grants access only to domains that ask the Policy.
        return true;
    }

    public PermissionCollection getPermissions(final CodeSource cs) {
        // On Java 6 and later, the superclass default result is used.
        if (PDF.javaMajorVersion>=6)
            return super.getPermissions(cs);
        if (permissionCollection==null) {
            permissionCollection = new PolicyPermissionCollection(this);
            permissionCollection.setReadOnly();
        }
        return permissionCollection;
    }

    public void refresh() {
        // There is no stored policy data to reload.
        ;
    }
}
