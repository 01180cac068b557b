// Replacement for TI's UIA host library: a service of an endpoint.
package com.ti.uia.host.servicesframework;

public interface IUIAService
{
}
