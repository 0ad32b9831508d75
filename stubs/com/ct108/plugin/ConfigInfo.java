// Stand-in for the host framework's channel configuration; the 360 plug-in reads none of it.
package com.ct108.plugin;

public class ConfigInfo {
}
