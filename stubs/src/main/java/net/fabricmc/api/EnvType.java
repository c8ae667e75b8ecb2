// Stand-in for Fabric's EnvType (client or server environment).
package net.fabricmc.api;

public enum EnvType {
    CLIENT,
    SERVER
}
