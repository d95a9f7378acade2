// Runs at generate-sources, after Maven has resolved the dependencies. Maven puts no AAR on a
// class path: each resolved AAR is unpacked and its artifact pointed at its classes.jar (with the
// jar handler), its libs/ jars join the class path, and aapt makes R for the app and every AAR
// from their res folders. Robolectric then reads the resources through test_config.properties.
import java.util.zip.ZipFile
import org.apache.maven.artifact.DefaultArtifact
import org.apache.maven.artifact.handler.ArtifactHandler

def base = project.basedir
def target = new File(project.build.directory)
def unpacked = new File(target, 'aars')
def jar = session.container.lookup(ArtifactHandler, 'jar')
def resDirs = []
def packages = [] as LinkedHashSet
def extra = []
project.artifacts.findAll { it.file?.name?.endsWith('.aar') }.each { a ->
    def dir = new File(unpacked, "${a.groupId}-${a.artifactId}-${a.version}")
    if (!dir.isDirectory()) {
        def zip = new ZipFile(a.file)
        zip.entries().findAll { !it.directory }.each { e ->
            def out = new File(dir, e.name)
            out.parentFile.mkdirs()
            out.withOutputStream { o -> zip.getInputStream(e).withStream { o << it } }
        }
        zip.close()
        // aapt 10 knows neither <id name="x"/> nor android:lStar.
        def resources = new File(dir, 'res')
        if (resources.isDirectory()) resources.eachFileRecurse { f ->
            if (!f.name.endsWith('.xml')) return
            def text = f.text
            def fixed = text.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                .replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
                .replace('android:lStar=', 'android_lStar=')
            if (fixed != text) f.text = fixed
        }
    }
    def classes = new File(dir, 'classes.jar')
    if (classes.isFile()) {
        a.file = classes
        a.artifactHandler = jar
    }
    new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') }?.each { lib ->
        def extraArtifact = new DefaultArtifact(a.groupId, "${a.artifactId}-${lib.name - '.jar'}", a.version, a.scope, 'jar', null, jar)
        extraArtifact.file = lib
        extra << extraArtifact
    }
    def res = new File(dir, 'res')
    if (res.isDirectory() && res.list().length > 0) resDirs << res
    def manifest = new File(dir, 'AndroidManifest.xml')
    if (manifest.isFile()) packages << (manifest.text =~ /package="([^"]+)"/)[0][1]
}
if (extra) {
    def all = new LinkedHashSet(project.artifacts)
    all.addAll(extra)
    project.artifacts = all
}

def gen = new File(target, 'generated-sources/aapt')
gen.mkdirs()
def apk = new File(target, 'resources.ap_')
def command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
    '-M', new File(base, 'src/main/AndroidManifest.xml').path,
    '-I', '/usr/share/android-framework-res/framework-res.apk',
    '-J', gen.path, '-F', apk.path, '--min-sdk-version', '24', '--target-sdk-version', '35',
    '-S', new File(base, 'src/main/res').path]
resDirs.each { command += ['-S', it.path] }
packages.remove('dev.tucked.app')
if (packages) command += ['--extra-packages', packages.join(':')]
def process = command.execute()
def output = new StringBuffer()
process.consumeProcessOutput(output, output)
if (process.waitFor() != 0) throw new IllegalStateException("aapt failed:\n$output")
// The app's own R.java stays in src/main/java; public.xml keeps its ids equal to aapt's.
new File(gen, 'dev/tucked/app/R.java').delete()
project.addCompileSourceRoot(gen.path)

def config = new File(target, 'test-classes/com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = """android_merged_manifest=${new File(base, 'src/main/AndroidManifest.xml').path}
android_resource_apk=${apk.path}
android_custom_package=dev.tucked.app
"""
