/*
 * Wraps one Jackson ObjectMapper, built once in the static block, for turning objects into JSON
 * text and back. The singleton instance holds no state of its own; every method goes through the
 * static mapper, so a change made through getMapper reaches all callers.
 */
package org.bellalia.commons.tools;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.cfg.MapperConfig;
import com.fasterxml.jackson.databind.jsontype.PolymorphicTypeValidator;

import java.io.IOException;

public class JsonTools {
	static ObjectMapper mapper;
	static {
		mapper = new ObjectMapper();
		// Typed values name their class in the JSON: only the protocol's own classes are built
		mapper.activateDefaultTyping(new PolymorphicTypeValidator.Base() {
			@Override
			public Validity validateSubClassName(MapperConfig<?> config, JavaType baseType, String subClassName) {
				// A DENIED name fails the read instead of building that class; the check is the
				// same list ObjectTools applies to serialized bytes.
				return ObjectTools.isAllowedClass(subClassName) ? Validity.ALLOWED : Validity.DENIED;
			}
		});
		// Objects with no readable properties are written as {} instead of throwing.
		mapper.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
	}
	static public class Holder {
		static final JsonTools INSTANCE = new JsonTools();
	}

	private JsonTools() {
	};

	public static JsonTools get() {
		return Holder.INSTANCE;
	}

	public ObjectMapper getMapper() {
		return mapper;
	}

	public String ObjToString(Object _obj) throws JsonGenerationException,
			JsonMappingException, IOException {
		return mapper.writeValueAsString(_obj);
	}

	public String toPrityJson(Object _obj) throws JsonProcessingException {
		return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(_obj);
	}

	public Object StrToObj(String _str, Class<?> _clazz)
			throws JsonParseException, JsonMappingException, IOException {
		return mapper.readValue(_str, _clazz);
		
	}
}
