# Stand-in for the app's update server (media.streamer.example): answers
# GET /app/update.backhaul/android?versionCode=N with the JSON that the app's CustomUpdateParser
# reads (upgrade/entity/CustomResult), HasUpdate when N is lower than the version in update.txt.


def load_update(path):
    """update.txt as a dict of its key = value lines."""
    values = {}
    with open(path, encoding='utf-8') as f:
        for line in f:
            if line.strip() and not line.startswith('#'):
                key, value = line.split('=', 1)
                values[key.strip()] = value.strip()
    return values


def answer(version_code, update):
    """The CustomResult JSON (a dict) for a caller at version_code (an int)."""
    newest = int(update['VersionCode'])
    return {'HasUpdate': version_code < newest,
            'IsIgnorable': update['IsIgnorable'] == 'true',
            'VersionCode': newest,
            'VersionName': update['VersionName'],
            'ModifyContent': update['ModifyContent'].replace('\\n', '\n'),
            'DownloadUrl': update['DownloadUrl'],
            'ApkSize': int(update['ApkSize'])}
