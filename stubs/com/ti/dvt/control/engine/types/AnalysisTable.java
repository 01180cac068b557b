// Stand-in for the DVT engine of Code Composer Studio: the state of an analysis table, kept as a bean.
package com.ti.dvt.control.engine.types;

public class AnalysisTable
{
}
