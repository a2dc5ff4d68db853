// Stand-in for the Cocos2d-x engine's helper, which Interfaces extends.
package org.cocos2dx.lib;

public class Cocos2dxHelper {
}
