// Stand-in for the host platform's interface: marks an import plug-in.
package kd.bos.entity.plugin;

public interface IImportDataPlugin {
}
