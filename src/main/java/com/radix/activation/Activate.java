package com.radix.activation;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

/**
 * Activates this machine for a product model. The licence server alone decides: it is sent the
 * product id (or a registration code), the machine id and the model, and answers
 * "OK CLIENTS DAYS FEATURES" when it grants a licence for that many clients and days; any other
 * answer is its reason for refusing ("No such product ID", "No licenses left", ...). What it grants
 * is stored, and only that makes isActivate true.
 */
public class Activate {
	static final String STATE = "activation.properties";
	private static final long DAY = 24L * 60 * 60 * 1000;

	private final AskServer askServer;
	private final FileRW fileRW;
	private final MacAddresser macAddresser;
	private final DeviceInfoProducer deviceInfoProducer;
	private String respnseMessage = "";
	private boolean granted;

	public Activate(AskServer askServer, FileRW fileRW, MacAddresser macAddresser, DeviceInfoProducer deviceInfoProducer) {
		this.askServer = askServer;
		this.fileRW = fileRW;
		this.macAddresser = macAddresser;
		this.deviceInfoProducer = deviceInfoProducer;
	}

	public boolean overInternt(int model, String productID) throws ActivationFaildExeption {
		if (StringUtils.isBlank(productID)) {
			throw new ActivationNoPidFaildExeption("No product ID given");
		}
		return ask(model, "pid", productID.trim());
	}

	public boolean manual(int model, String registrationCode) throws ActivationFaildExeption {
		if (StringUtils.isBlank(registrationCode)) {
			throw new ActivationFaildExeption("No registration code given");
		}
		return ask(model, "regcode", registrationCode.trim());
	}

	private boolean ask(int model, String field, String value) throws ActivationFaildExeption {
		Map<String, String> request = new LinkedHashMap<>();
		request.put(field, value);
		request.put("mid", MachinID.getMachinID(macAddresser.getMacAddress()));
		request.put("model", String.valueOf(model));
		request.put("device", deviceInfoProducer.getDeviceInfo());
		respnseMessage = askServer.ask(request);
		String[] words = respnseMessage.split(" ");
		granted = words.length == 4 && words[0].equals("OK") && StringUtils.isNumeric(words[1])
				&& StringUtils.isNumeric(words[2]) && StringUtils.isNumeric(words[3]);
		if (!granted) {
			return false;
		}
		Properties state = new Properties();
		state.setProperty("pid", field.equals("pid") ? value : "");
		state.setProperty("mid", request.get("mid"));
		state.setProperty("model", String.valueOf(model));
		state.setProperty("clients", words[1]);
		state.setProperty("expires", String.valueOf(System.currentTimeMillis() + Long.parseLong(words[2]) * DAY));
		state.setProperty("features", words[3]);
		try {
			StringWriter text = new StringWriter();
			state.store(text, null);
			fileRW.write(STATE, text.toString());
		} catch (IOException e) {
			throw new ActivationFaildExeption("the activation could not be stored", e);
		}
		return true;
	}

	/** The stored activation, where it is for this machine and has not expired; else null. */
	private Properties state(int model) throws ActivationFaildExeption {
		try {
			String text = fileRW.read(STATE);
			if (text == null) {
				return null;
			}
			Properties state = new Properties();
			state.load(new StringReader(text));
			boolean valid = state.getProperty("mid", "").equals(MachinID.getMachinID(macAddresser.getMacAddress()))
					&& (model == 0 || state.getProperty("model", "").equals(String.valueOf(model)))
					&& Long.parseLong(state.getProperty("expires", "0")) > System.currentTimeMillis();
			return valid ? state : null;
		} catch (IOException | NumberFormatException e) {
			throw new ActivationFaildExeption("the stored activation could not be read", e);
		}
	}

	public boolean isActivate(int model) throws ActivationFaildExeption {
		return state(model) != null;
	}

	public int daysLeftToExp(int model) throws ActivationFaildExeption {
		Properties state = state(model);
		return state == null ? 0
				: (int) Math.ceil((Long.parseLong(state.getProperty("expires")) - System.currentTimeMillis()) / (double) DAY);
	}

	private int number(String key) {
		try {
			Properties state = state(0);
			return state == null ? 0 : Integer.parseInt(state.getProperty(key));
		} catch (ActivationFaildExeption e) {
			return 0;
		}
	}

	public int getFeatures() {
		return number("features");
	}

	public int getCustomersCount() {
		return number("clients");
	}

	public String getActivatedPid() {
		try {
			Properties state = state(0);
			return state == null ? "" : state.getProperty("pid");
		} catch (ActivationFaildExeption e) {
			return "";
		}
	}

	/** The licence server's last answer. */
	public String getRespnseMessage() {
		return respnseMessage;
	}

	/** How the last attempt ended, for a message to the user. */
	public String getRespnseResult() {
		return granted ? " succeeded" : " failed: " + respnseMessage;
	}
}
