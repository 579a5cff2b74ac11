/*
 * Supplies a custom Jackson serializer that writes a node font as a JSON object with bold, italic,
 * underlined, color and size fields.
 */
package com.bradetix.mind42.utils;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.bradetix.mind42.models.M42NodeFont;

import java.io.IOException;

public class M42Serializer {
    public static class NodeFont extends JsonSerializer<M42NodeFont> {
        @Override
        public void serialize(M42NodeFont font, JsonGenerator gen, SerializerProvider serializerProvider)
                throws IOException {
            gen.writeStartObject();

            // A style flag still at its default is written as its stored string, unchanged; once
            // set explicitly, it is written as a JSON boolean from the flag's getter. Color and
            // size are always written as strings.
            if (font.isBoldDefault()) {
                gen.writeStringField("bold", font.bold);
            } else {
                gen.writeBooleanField("bold", font.isBoldFont());
            }

            if (font.isItalicDefault()) {
                gen.writeStringField("italic", font.italic);
            } else {
                gen.writeBooleanField("italic", font.isItalicFont());
            }

            if (font.isUnderlinedDefault()) {
                gen.writeStringField("underlined", font.underlined);
            } else {
                gen.writeBooleanField("underlined", font.isUnderlinedFont());
            }

            gen.writeStringField("color", font.color);

            gen.writeStringField("size", font.size);

            gen.writeEndObject();
        }
    }
}
