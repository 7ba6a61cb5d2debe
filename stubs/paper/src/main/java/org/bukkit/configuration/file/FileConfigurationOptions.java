// Part of the stand-in for Paper 26.2 (not Paper): options of a file configuration (header, footer, comments).
package org.bukkit.configuration.file;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.bukkit.configuration.MemoryConfigurationOptions;

public class FileConfigurationOptions extends MemoryConfigurationOptions {
    private List<String> header = Collections.emptyList();
    private List<String> footer = Collections.emptyList();
    private boolean parseComments = true;

    protected FileConfigurationOptions(FileConfiguration configuration) { super(configuration); }

    /** The comment lines at the top of the file (null lines are blank lines). */
    public List<String> getHeader() { return header; }

    public FileConfigurationOptions setHeader(List<String> value) {
        this.header = value == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(value));
        return this;
    }

    public List<String> getFooter() { return footer; }

    public FileConfigurationOptions setFooter(List<String> value) {
        this.footer = value == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(value));
        return this;
    }

    public boolean parseComments() { return parseComments; }
}
