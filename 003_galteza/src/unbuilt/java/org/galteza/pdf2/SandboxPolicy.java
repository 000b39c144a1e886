/*
 * Policy that JSEngine.runScript installs together with a SecurityManager. getPermissions returns
 * the default Policy result on Java 6 and later, and otherwise the collection the engine passed
 * in; refresh does nothing.
 */
package org.galteza.pdf2;

import java.security.CodeSource;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Policy;
import java.security.ProtectionDomain;

class SandboxPolicy extends Policy {

    /**
     * Used only when javaVersion is below 6, since JSEngine passes null on later versions.
     */
    final PermissionCollection emptyPermissions;
    final JSEngine engine;
    
    SandboxPolicy(JSEngine engine, PermissionCollection p) {
        this.engine = engine;
        this.emptyPermissions = p;
    }
    
    @Override
    public boolean implies(ProtectionDomain domain, Permission permission) {
        return true;
    }

    @Override
    public PermissionCollection getPermissions(CodeSource codesource) {
        PermissionCollection p = null;
        if (PDF.javaVersion >= 6) {
            p = super.getPermissions(codesource);
        } else {
            p	= emptyPermissions;
        }
        return p;
    }

    @Override
    public void refresh() {
    }
}
