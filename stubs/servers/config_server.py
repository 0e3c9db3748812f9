# Stand-in for the organisation's configuration server (media.campus-stream.example): answers the
# app's two POSTs for stream targets, /api/url/urls (form code=<org code>, type[]=..., mode[]=...)
# and /api/org_code/urls (form auth_code=<6 digits>), from the organisations in orgs.txt.
# Unknown or malformed codes get a failure answer with a message; nothing else pairs a device.
# The JSON names are those of the app's Gson models (models/ResponseModel.java, models/UrlModel.java).
import re

ORG_CODE = re.compile(r'[A-Z0-9]{10,20}')
AUTH_CODE = re.compile(r'[0-9]{6}')


def load_orgs(path):
    """orgs.txt as a list of {org_name, org_code, auth_codes, urls}."""
    orgs = []
    with open(path, encoding='utf-8') as f:
        for line in f:
            words = line.split()
            if not words or words[0].startswith('#'):
                continue
            if words[0] == 'org':
                orgs.append({'org_code': words[1], 'org_name': ' '.join(words[2:]),
                             'auth_codes': [], 'urls': []})
            elif words[0] == 'auth':
                orgs[-1]['auth_codes'] += words[1:]
            elif words[0] == 'url':
                number, kind, mode, active, url = words[1:6]
                orgs[-1]['urls'].append({'number': int(number), 'type': kind, 'mode': mode,
                                         'active': active == 'on', 'url': url})
            else:
                raise ValueError('orgs.txt: unknown line: ' + line.strip())
    return orgs


def find_org(orgs, org_code=None, auth_code=None):
    for org in orgs:
        if org['org_code'] == org_code or auth_code in org['auth_codes']:
            return org
    return None


def failure(message):
    return {'success': False, 'message': message, 'data': []}


def answer(path, form, orgs):
    """The JSON answer (a dict) to a POST on path with the form fields (name -> list of values)."""
    if path == '/api/url/urls':
        code = form.get('code', [''])[0]
        if not ORG_CODE.fullmatch(code):
            return failure('机构代码格式错误')  # malformed org code
        org = find_org(orgs, org_code=code)
        if org is None:
            return failure('机构代码无效')  # unknown org code
        types, modes = form.get('type[]'), form.get('mode[]')
        urls = [u for u in org['urls']
                if (not types or u['type'] in types) and (not modes or u['mode'] in modes)]
        auth_code = org['auth_codes'][0] if org['auth_codes'] else ''
    else:
        auth_code = form.get('auth_code', [''])[0]
        if not AUTH_CODE.fullmatch(auth_code):
            return failure('授权码格式错误')  # malformed auth code
        org = find_org(orgs, auth_code=auth_code)
        if org is None:
            return failure('授权码无效')  # unknown auth code
        urls = org['urls']
    return {'success': True, 'message': 'ok', 'orgName': org['org_name'], 'authCode': auth_code,
            'data': urls}
