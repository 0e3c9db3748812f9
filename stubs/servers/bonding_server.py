# Stand-in for the bonding (VPN acceleration) service's device registration, which the tencent_vpn
# module's OkHttpUtils.request calls: POST /api/bonding/register (form orgName, deviceId) answers
# the device info that TencentVpnUtils.init takes, from the organisations listed in bonding.txt.
import os

BONDING = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'bonding.txt')


def answer(form):
    org_name = form.get('orgName', [''])[0]
    device_id = form.get('deviceId', [''])[0]
    with open(BONDING, encoding='utf-8') as f:
        for line in f:
            fields = [field.strip() for field in line.split('|')]
            if line.startswith('#') or len(fields) != 3 or fields[0] != org_name:
                continue
            return {'success': True, 'message': 'ok', 'data': {
                'orgName': org_name, 'deviceId': device_id, 'gateway': fields[1], 'maxPaths': int(fields[2])}}
    return {'success': False, 'message': 'organisation not registered for bonding: ' + org_name}
