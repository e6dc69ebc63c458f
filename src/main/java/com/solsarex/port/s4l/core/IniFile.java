package com.solsarex.port.s4l.core;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Edição incremental de arquivos ini: só as chaves pedidas são
 * regravadas; todo o resto (comentários, seções, linhas desconhecidas)
 * fica como estava.
 */
final class IniFile {

    private IniFile() {
        // util
    }

    /**
     * Funde {@code values} dentro de {@code section} ({@code null} = arquivo
     * sem seções) e regrava o arquivo em {@code file}. Chaves já
     * existentes são substituídas no lugar; chaves novas entram no fim da
     * seção; e um cabeçalho de seção ausente é criado.
     */
    static void merge(java.io.File file, String section, java.util.Map<String, String> values) {
        java.util.List<String> lines = new java.util.ArrayList<>();
        if (file.isFile()) {
            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    lines.add(line);
                }
            } catch (IOException e) {
                // arquivo ilegível: regravá-lo perderia o que há nele
                return;
            }
        }
        java.util.Map<String, String> pending = new java.util.LinkedHashMap<>(values);

        // -1 means a file without sections, where new keys go at the end. -2 means the section was
        // not found yet. Otherwise this holds the line index where new keys are inserted.
        int target = section == null ? -1 : -2;
        String current = null;
        for (int i = 0; i < lines.size(); i++) {
            String trimmed = lines.get(i).trim();
            if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
                // Checked before current moves on: when the target section ends at the next
                // header, that header's index becomes the insertion point, so new keys land just
                // above it.
                if (section != null && section.equalsIgnoreCase(current)) {
                    target = i;
                }
                current = trimmed.substring(1, trimmed.length() - 1);
                continue;
            }
            // With no section, every line is a candidate, including lines under any header.
            if (section != null && !section.equalsIgnoreCase(current)) {
                continue;
            }
            int eq = trimmed.indexOf('=');
            // Lines with no '=' or starting with '=' have no key. Keys match case-sensitively,
            // unlike section names.
            String key = eq > 0 ? trimmed.substring(0, eq).trim() : null;
            if (key != null && pending.containsKey(key)) {
                // Files without sections use " = " and files with sections use "="; new keys below
                // follow the same rule.
                lines.set(i, key + (section == null ? " = " : "=") + pending.remove(key));
            }
        }
        // seção alvo era a última do arquivo: a inserção vai ao fim dela
        if (section != null && section.equalsIgnoreCase(current)) {
            target = lines.size();
        }

        // o que não encontrou casa entra no fim da seção (ou vira uma
        // seção nova)
        java.util.List<String> add = new java.util.ArrayList<>();
        // The header is written only when the section is absent and there is something to add.
        if (section != null && target == -2 && !pending.isEmpty()) {
            add.add("[" + section + "]");
        }
        for (java.util.Map.Entry<String, String> e : pending.entrySet()) {
            add.add(e.getKey() + (section == null ? " = " : "=") + e.getValue());
        }
        if (target >= 0) {
            lines.addAll(target, add);
        } else {
            lines.addAll(add);
        }

        // arquivo com seções usa quebra de linha do Windows
        String newline = section == null ? "\n" : "\r\n";
        java.io.File tmp = new java.io.File(file.getPath() + ".tmp");
        try (FileWriter writer = new FileWriter(tmp)) {
            for (String line : lines) {
                writer.write(line);
                writer.write(newline);
            }
        } catch (IOException e) {
            Log.w("naruto", "ini " + file + ": " + e);
            tmp.delete();
            return;
        }
        if (!tmp.renameTo(file)) {
            Log.w("naruto", "ini " + file + ": rename failed");
            tmp.delete();
        }
    }

}
