// Replacement for TI's UIA host library: finds and reads the metadata of a program, in this plain format.
//
// <base>.rta.xml, beside the program <base>.<ext>:
//   <rta wordSize="4" cpuClock="200000000">
//     <logger id="1" name="Main Logger" type="LoggerStopMode" description="Main events"/>
//     <transport uploadMode="NONJTAGTRANSPORT" nonJtagTransport="ETHERNET" address="127.0.0.1"
//                eventPort="1235" messagePort="1234" ndk="false"/>   (every attribute is also a custom property)
//     <eventCorrelation frequency="100000000" cyclesPerTick="1"/>
//     <services><service name="ti.uia.runtime.ServiceMgr.rta"/></services>
//     <etbDrainer type="STM"/>
//   </rta>
// <base>.uia.xml, beside it:
//   <uia><module id="1" name="ti.sysbios.knl.Task"><event number="1" name="LM_switch"/></module></uia>
package com.ti.uia.host.util;

import com.ti.uia.host.core.EndpointMetaModel;

import java.io.File;
import java.io.FileNotFoundException;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class SimpleMetaDataParser
{
	private String rtaFile = null;
	private String uiaFile = null;

	private static String base(String fileName)
	{
		int dot = fileName.lastIndexOf('.');
		return dot > fileName.lastIndexOf(File.separatorChar) ? fileName.substring(0, dot) : fileName;
	}

	public static String getRtaMetaFile(String program) throws Exception
	{
		File rta = new File(base(program) + ".rta.xml");
		if (!rta.exists())
			throw new FileNotFoundException(rta.getPath());
		return rta.getPath();
	}

	/** The sibling .uia.xml file, or null. */
	public static String getUiaMetaFile(String rtaFile)
	{
		File uia = new File(rtaFile.replaceFirst("\\.rta\\.xml$", "") + ".uia.xml");
		return uia.exists() ? uia.getPath() : null;
	}

	public void setFileName(String rtaFile, String uiaFile)
	{
		this.rtaFile = rtaFile;
		this.uiaFile = uiaFile;
	}

	/** Fills the model; false when a file cannot be read. */
	public boolean parse(EndpointMetaModel model)
	{
		try {
			if (rtaFile != null)
				parseRta(read(rtaFile), model);
			if (uiaFile != null) {
				for (Element module : children(read(uiaFile), "module")) {
					int id = Integer.decode(module.getAttribute("id"));
					model.addModule(id, module.getAttribute("name"));
					for (Element event : children(module, "event")) {
						model.addEvent(id, Integer.decode(event.getAttribute("number")), event.getAttribute("name"));
					}
				}
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private static Element read(String fileName) throws Exception
	{
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(fileName)).getDocumentElement();
	}

	private static Element[] children(Element parent, String tag)
	{
		NodeList nodes = parent.getElementsByTagName(tag);
		Element[] result = new Element[nodes.getLength()];
		for (int i = 0; i < result.length; i++) {
			result[i] = (Element) nodes.item(i);
		}
		return result;
	}

	private static String attribute(Element element, String name)
	{
		return element.hasAttribute(name) ? element.getAttribute(name) : null;
	}

	private static void parseRta(Element root, EndpointMetaModel model)
	{
		if (root.hasAttribute("wordSize"))
			model.setWordSize(Integer.parseInt(root.getAttribute("wordSize")));
		if (root.hasAttribute("cpuClock")) {
			EndpointMetaModel.Clock clock = new EndpointMetaModel.Clock();
			clock.frequency = Long.parseLong(root.getAttribute("cpuClock"));
			model.setCpuClock(clock);
		}
		for (Element element : children(root, "logger")) {
			EndpointMetaModel.Logger logger = new EndpointMetaModel.Logger();
			logger.id = Integer.decode(element.getAttribute("id"));
			logger.name = element.getAttribute("name");
			logger.type = element.getAttribute("type");
			logger.description = attribute(element, "description");
			model.getLoggers().add(logger);
		}
		for (Element element : children(root, "transport")) {
			EndpointMetaModel.Transport transport = new EndpointMetaModel.Transport();
			transport.uploadMode = attribute(element, "uploadMode");
			transport.nonJtagTransport = attribute(element, "nonJtagTransport");
			transport.address = attribute(element, "address");
			transport.eventPort = attribute(element, "eventPort");
			transport.messagePort = attribute(element, "messagePort");
			transport.ndk = Boolean.parseBoolean(element.getAttribute("ndk"));
			NamedNodeMap attributes = element.getAttributes();
			for (int i = 0; i < attributes.getLength(); i++) {
				transport.customProperties.setProperty(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
			}
			model.setTransport(transport);
		}
		for (Element element : children(root, "eventCorrelation")) {
			EndpointMetaModel.EventCorrelation correlation = new EndpointMetaModel.EventCorrelation();
			if (element.hasAttribute("frequency")) {
				correlation.cpuTimer = new EndpointMetaModel.EventCorrelation.Timer();
				correlation.cpuTimer.clock.frequency = Long.parseLong(element.getAttribute("frequency"));
				if (element.hasAttribute("cyclesPerTick"))
					correlation.cpuTimer.cyclesPerTick = Long.parseLong(element.getAttribute("cyclesPerTick"));
			}
			model.setEventCorrelation(correlation);
		}
		for (Element element : children(root, "services")) {
			EndpointMetaModel.Services services = new EndpointMetaModel.Services();
			for (Element item : children(element, "service")) {
				EndpointMetaModel.Services.Service service = new EndpointMetaModel.Services.Service();
				service.name = item.getAttribute("name");
				services.getItems().add(service);
			}
			model.setServices(services);
		}
		for (Element element : children(root, "etbDrainer")) {
			if (model.etbDrainers == null)
				model.etbDrainers = new EndpointMetaModel.ETBDrainers();
			EndpointMetaModel.ETBDrainers.ETBDrainer drainer = new EndpointMetaModel.ETBDrainers.ETBDrainer();
			drainer.type = element.getAttribute("type");
			model.etbDrainers.drainers.add(drainer);
		}
	}
}
