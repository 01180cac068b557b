// Stand-in for the DVT data model of Code Composer Studio: the level of a status.
package com.ti.dvt.datamodel.metadata;

public enum Level
{
	INFO
}
