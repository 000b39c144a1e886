/*
 * Permission collection that stores its entries in an internal Permissions set and delegates add,
 * implies and elements to it, keeping a reference to the SandboxPolicy that created it.
 */
package org.galteza.pdf2;

import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.util.Enumeration;

class PolicyPermissionCollection extends PermissionCollection {

    private Permissions permissions = new Permissions();
    final SandboxPolicy policy;

    PolicyPermissionCollection(SandboxPolicy p) {
	this.policy = p;
    }

    public void add(Permission p) {
        permissions.add(p);
    }
    
    public boolean implies(Permission p) {
        return permissions.implies(p);
    }

    public Enumeration<Permission> elements() {
        return permissions.elements();
    }
}
