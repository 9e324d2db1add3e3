// Stand-in for osmbonuspack's Road: a small replacement written for this project. The app only
// declares a field of this type, so the class is empty.
package org.osmdroid.bonuspack.routing;

public class Road {
}
